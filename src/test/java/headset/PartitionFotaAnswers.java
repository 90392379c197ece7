package headset;

import static headset.Headset.concat;
import static headset.Headset.frame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The headset stand-in's answers to the partition-table update (fota.BaseFotaManager, AB1562):
 * the same command ids as FotaAnswers with payloads of partition entries. States go high byte
 * first; the integrity check leaves 0x0211 (single) or 0x0311 (both earbuds, as FOTA start said);
 * after a commit the agent drops the link and comes back on the new version in state 0x0101. The
 * state, erase status and new version are the earbud's (Earbud.fotaState, erased, newVersion).
 */
public class PartitionFotaAnswers {
    public static final int PARTITION_ADDRESS = 0x00200000;
    public static final int PARTITION_LENGTH = 0x00100000;

    /** What FOTA start (0x1C08) said: 1 single, 3 both earbuds. */
    public final Map<Earbud, Byte> mode = new ConcurrentHashMap<>();

    public PartitionFotaAnswers(Headset headset) {
        headset.on(0x0CD6, (bud, req) -> frame(req[0], 0x5D, 0x0CD6, new byte[]{0, req[6], (byte) bud.battery}));
        headset.on(0x1C07, (bud, req) -> {
            byte[] v = bud.version.getBytes(StandardCharsets.US_ASCII);
            return frame(req[0], 0x5D, 0x1C07, concat(new byte[]{0, 1, 0, (byte) v.length}, v));
        });
        // One entry per asked (kind, attribute) pair: id, kind, attribute, address, length.
        headset.on(0x1C00, (bud, req) -> {
            byte[] answer = {0, req[6]};
            for (int i = 0; i < req[6]; i++) {
                byte kind = req[7 + 2 * i];
                answer = concat(answer, concat(new byte[]{kind, kind, req[8 + 2 * i]},
                        concat(le32(PARTITION_ADDRESS + kind * PARTITION_LENGTH), le32(PARTITION_LENGTH))));
            }
            return frame(req[0], 0x5D, 0x1C00, answer);
        });
        headset.on(0x1C04, (bud, req) -> {
            int s = bud.fotaState;
            return frame(req[0], 0x5D, 0x1C04, new byte[]{0, 1, (byte) 0xFF, (byte) (s >> 8), (byte) s});
        });
        headset.on(0x1C08, (bud, req) -> {
            mode.put(bud, req[7]);
            return frame(req[0], 0x5D, 0x1C08, new byte[]{0});
        });
        headset.on(0x1C0A, (bud, req) -> frame(req[0], 0x5D, 0x1C0A, new byte[]{0}));
        headset.on(0x0433, (bud, req) -> {
            int length = (req[13] & 0xFF) | (req[14] & 0xFF) << 8 | (req[15] & 0xFF) << 16 | (req[16] & 0xFF) << 24;
            byte[] bitmap = new byte[(length / 4096 + 7) / 8];
            Arrays.fill(bitmap, bud.erased ? (byte) 0xFF : 0);
            byte[] echo = concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 17));
            return frame(req[0], 0x5D, 0x0433, concat(concat(echo, new byte[]{(byte) bitmap.length, 0}), bitmap));
        });
        headset.on(0x0404, (bud, req) -> frame(req[0], 0x5D, 0x0404, concat(new byte[]{0}, Arrays.copyOfRange(req, 6, req.length))));
        headset.on(0x0402, (bud, req) -> {
            int pages = req[7];
            byte[] addresses = new byte[4 * pages];
            for (int i = 0; i < pages; i++) {
                System.arraycopy(req, 8 + i * 261 + 1, addresses, 4 * i, 4);
            }
            return Headset.answer(req, concat(new byte[]{0, req[6], (byte) pages}, addresses));
        });
        headset.on(0x1C01, (bud, req) -> {
            bud.fotaState = mode.getOrDefault(bud, (byte) 1) == 3 ? 0x0311 : 0x0211;
            return frame(req[0], 0x5D, 0x1C01, new byte[]{0});
        });
        headset.on(0x1C03, (bud, req) -> {
            bud.fotaState = 0x0101;
            return frame(req[0], 0x5D, 0x1C03, new byte[]{0});
        });
        // The partner answers the commit; the agent reboots into the new image and drops the link.
        headset.on(0x1C02, (bud, req) -> {
            bud.fotaState = 0x0101;
            bud.version = bud.newVersion;
            if (bud == headset.partner) {
                return Headset.ok(req);
            }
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

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
