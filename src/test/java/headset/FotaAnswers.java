package headset;

import static headset.Headset.concat;
import static headset.Headset.frame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The headset stand-in's answers to a firmware update (shared/map/firmware-update.md §4.2):
 * partition info, erase status, erases and writes, integrity check, state writes and reads, pings,
 * cancel and commit. After a commit the earbud drops the link and comes back on the new version in
 * state 0x0101. Every answer keeps the first byte of its request (bit 0x10 once the update runs).
 * The state, the erase status and the new version are the earbud's (Earbud.fotaState, erased,
 * newVersion); the ids the phone sent are in Headset.received.
 */
public class FotaAnswers {
    public static final int PARTITION_ADDRESS = 0x00200000;
    public static final int PARTITION_LENGTH = 0x00100000;

    public FotaAnswers(Headset headset) {
        headset.on(0x0CD6, (bud, req) -> frame(req[0], 0x5D, 0x0CD6, new byte[]{0, req[6], (byte) bud.battery}));
        headset.on(0x1C07, (bud, req) -> {
            byte[] v = bud.version.getBytes(StandardCharsets.US_ASCII);
            return frame(req[0], 0x5D, 0x1C07, concat(new byte[]{0, req[6], (byte) v.length}, v));
        });
        headset.on(0x1C04, (bud, req) -> Headset.answer(req, concat(new byte[]{0}, le16(bud.fotaState))));
        headset.on(0x1C12, (bud, req) -> frame(req[0], 0x5D, 0x1C12,
                concat(new byte[]{0}, concat(le16(headset.agent.fotaState), le16(headset.partner.fotaState)))));
        headset.on(0x1C00, (bud, req) -> Headset.answer(req,
                concat(new byte[]{0, 0, 0}, concat(le32(PARTITION_ADDRESS), le32(PARTITION_LENGTH)))));
        headset.on(0x1C08, (bud, req) -> frame(req[0], 0x5D, 0x1C08, new byte[]{0}));
        headset.on(0x1C1C, (bud, req) -> frame(req[0], 0x5D, 0x1C1C, new byte[]{0, 0, req[7], 0, 0}));
        headset.on(0x0433, (bud, req) -> {
            int length = (req[12] & 0xFF) | (req[13] & 0xFF) << 8 | (req[14] & 0xFF) << 16 | (req[15] & 0xFF) << 24;
            byte[] bitmap = new byte[(length / 4096 + 7) / 8];
            Arrays.fill(bitmap, bud.erased ? (byte) 0xFF : 0);
            byte[] echo = concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 16));
            return frame(req[0], 0x5D, 0x0433, concat(concat(echo, le16(bitmap.length)), bitmap));
        });
        // A digest that matches nothing: every block is written.
        headset.on(0x0431, (bud, req) -> frame(req[0], 0x5D, 0x0431,
                concat(concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 16)), new byte[32])));
        headset.on(0x1C0A, (bud, req) -> Headset.ok(req));
        headset.on(0x1C06, (bud, req) -> {
            bud.fotaState = Headset.u16(req, 6);
            return Headset.ok(req);
        });
        headset.on(0x0404, (bud, req) -> frame(req[0], 0x5D, 0x0404, concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 15))));
        headset.on(0x0402, (bud, req) -> {
            int pages = req[7];
            byte[] addresses = new byte[4 * pages];
            for (int i = 0; i < pages; i++) {
                System.arraycopy(req, 8 + i * 261 + 1, addresses, 4 * i, 4);
            }
            return Headset.answer(req, concat(new byte[]{0, req[6], (byte) pages}, addresses));
        });
        headset.on(0x1C01, (bud, req) -> frame(req[0], 0x5D, 0x1C01, new byte[]{0, 1, req[7], req[8]}));
        headset.on(0x1C1B, (bud, req) -> frame(req[0], 0x5D, 0x1C1B, new byte[]{0}));
        headset.on(0x1C03, (bud, req) -> {
            bud.fotaState = 0x0101;
            return Headset.ok(req);
        });
        // The commit gets no answer: the earbud reboots into the new image and the link drops.
        headset.on(0x1C02, (bud, req) -> {
            bud.fotaState = 0x0101;
            bud.version = bud.newVersion;
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    headset.drop();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            return null;
        });
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
