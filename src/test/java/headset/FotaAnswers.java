package headset;

import static headset.Headset.concat;
import static headset.Headset.frame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The headset stand-in's answers to a firmware update (shared/map/firmware-update.md §4.2):
 * partition info, erase status, erases and writes, integrity check, state writes and reads, pings,
 * cancel and commit. After a commit the earbud drops the link and comes back on the new version in
 * state 0x0101. Every answer keeps the first byte of its request (bit 0x10 once the update runs).
 */
public class FotaAnswers {
    public static final int PARTITION_ADDRESS = 0x00200000;
    public static final int PARTITION_LENGTH = 0x00100000;

    public final Headset headset;
    /** FOTA state of each earbud (0x0101 idle). */
    public final Map<Earbud, Integer> state = new ConcurrentHashMap<>();
    /** Answer of the erase-status query: every 4 KiB block erased already, or none. */
    public volatile boolean allErased = true;
    public volatile String newVersion = "2.0.0";
    /** Command ids in the order the phone sent them. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();

    public FotaAnswers(Headset headset) {
        this.headset = headset;
        on(0x0CD6, (bud, req) -> frame(req[0], 0x5D, 0x0CD6, new byte[]{0, req[6], (byte) bud.battery}));
        on(0x1C07, (bud, req) -> {
            byte[] v = bud.version.getBytes(StandardCharsets.US_ASCII);
            return frame(req[0], 0x5D, 0x1C07, concat(new byte[]{0, req[6], (byte) v.length}, v));
        });
        on(0x1C04, (bud, req) -> Headset.answer(req, concat(new byte[]{0}, le16(state(bud)))));
        on(0x1C12, (bud, req) -> frame(req[0], 0x5D, 0x1C12,
                concat(new byte[]{0}, concat(le16(state(headset.agent)), le16(state(headset.partner))))));
        on(0x1C00, (bud, req) -> Headset.answer(req,
                concat(new byte[]{0, 0, 0}, concat(le32(PARTITION_ADDRESS), le32(PARTITION_LENGTH)))));
        on(0x1C08, (bud, req) -> frame(req[0], 0x5D, 0x1C08, new byte[]{0}));
        on(0x1C1C, (bud, req) -> frame(req[0], 0x5D, 0x1C1C, new byte[]{0, 0, req[7], 0, 0}));
        on(0x0433, (bud, req) -> {
            int length = (req[12] & 0xFF) | (req[13] & 0xFF) << 8 | (req[14] & 0xFF) << 16 | (req[15] & 0xFF) << 24;
            byte[] bitmap = new byte[(length / 4096 + 7) / 8];
            Arrays.fill(bitmap, allErased ? (byte) 0xFF : 0);
            byte[] echo = concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 16));
            return frame(req[0], 0x5D, 0x0433, concat(concat(echo, le16(bitmap.length)), bitmap));
        });
        // A digest that matches nothing: every block is written.
        on(0x0431, (bud, req) -> frame(req[0], 0x5D, 0x0431,
                concat(concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 16)), new byte[32])));
        on(0x1C0A, (bud, req) -> Headset.answer(req, new byte[]{0}));
        on(0x1C06, (bud, req) -> {
            state.put(bud, (req[6] & 0xFF) | (req[7] & 0xFF) << 8);
            return Headset.answer(req, new byte[]{0});
        });
        on(0x0404, (bud, req) -> frame(req[0], 0x5D, 0x0404, concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 15))));
        on(0x0402, (bud, req) -> {
            int pages = req[7];
            byte[] addresses = new byte[4 * pages];
            for (int i = 0; i < pages; i++) {
                System.arraycopy(req, 8 + i * 261 + 1, addresses, 4 * i, 4);
            }
            return Headset.answer(req, concat(new byte[]{0, req[6], (byte) pages}, addresses));
        });
        on(0x1C01, (bud, req) -> frame(req[0], 0x5D, 0x1C01, new byte[]{0, 1, req[7], req[8]}));
        on(0x1C1B, (bud, req) -> frame(req[0], 0x5D, 0x1C1B, new byte[]{0}));
        on(0x1C03, (bud, req) -> {
            state.put(bud, 0x0101);
            return Headset.answer(req, new byte[]{0});
        });
        // The commit gets no answer: the earbud reboots into the new image and the link drops.
        on(0x1C02, (bud, req) -> {
            state.put(bud, 0x0101);
            bud.version = newVersion;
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

    private void on(int id, Headset.CommandHandler handler) {
        headset.on(id, (bud, req) -> {
            received.add(id);
            return handler.answer(bud, req);
        });
    }

    public int state(Earbud bud) {
        return state.getOrDefault(bud, 0x0101);
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
