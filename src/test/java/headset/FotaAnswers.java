package headset;

import static headset.Headset.concat;
import static headset.Headset.frame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The headset stand-in's answers to a firmware update:
 * battery, versions (Earbud.version) and the read-only file system's version (rofsVersion),
 * partition info, erase status, erases and writes, integrity check, state writes and reads, pings,
 * cancel and commit. After a commit the earbud drops the link and comes back on the new version in
 * state 0x0101. Every answer keeps the first byte of its request (bit 0x10 once the update runs).
 * The state, the erase status and the new version are the earbud's (Earbud.fotaState, erased,
 * newVersion); the ids the phone sent are in Headset.received.
 * An earbud whose chip name is an AB1562 one answers the same ids in the partition-table format
 * (fota.BaseFotaManager): payloads of partition entries, states high byte first, the integrity check
 * leaving 0x0211 (single) or 0x0311 (both earbuds, as FOTA start said), and the partner answering
 * the commit.
 */
public class FotaAnswers {
    public static final int PARTITION_ADDRESS = 0x00200000;
    public static final int PARTITION_LENGTH = 0x00100000;

    /** What FOTA start (0x1C08) said: 1 single, 3 both earbuds. */
    public final Map<Earbud, Byte> mode = new ConcurrentHashMap<>();

    public FotaAnswers(Headset headset) {
        headset.on(0x0CD6, (bud, req) -> frame(req[0], 0x5D, 0x0CD6, new byte[]{0, req[6], (byte) bud.battery}));
        headset.on(0x1C07, (bud, req) -> {
            byte[] v = bud.version.getBytes(StandardCharsets.US_ASCII);
            byte[] head = partitionTable(bud) ? new byte[]{0, 1, 0, (byte) v.length} : new byte[]{0, req[6], (byte) v.length};
            return frame(req[0], 0x5D, 0x1C07, concat(head, v));
        });
        // The read-only file system's version, ended by a zero byte.
        headset.on(0x1D02, (bud, req) -> Headset.answer(req,
                concat(new byte[]{0}, concat(bud.rofsVersion.getBytes(StandardCharsets.US_ASCII), new byte[]{0}))));
        headset.on(0x1C04, (bud, req) -> partitionTable(bud)
                ? frame(req[0], 0x5D, 0x1C04, new byte[]{0, 1, (byte) 0xFF, (byte) (bud.fotaState >> 8), (byte) bud.fotaState})
                : Headset.answer(req, concat(new byte[]{0}, le16(bud.fotaState))));
        headset.on(0x1C12, (bud, req) -> frame(req[0], 0x5D, 0x1C12,
                concat(new byte[]{0}, concat(le16(headset.agent.fotaState), le16(headset.partner.fotaState)))));
        // Partition table: one entry per asked (kind, attribute) pair: id, kind, attribute, address, length.
        headset.on(0x1C00, (bud, req) -> {
            if (!partitionTable(bud)) {
                return Headset.answer(req, concat(new byte[]{0, 0, 0}, concat(le32(PARTITION_ADDRESS), le32(PARTITION_LENGTH))));
            }
            byte[] answer = {0, req[6]};
            for (int i = 0; i < req[6]; i++) {
                byte kind = req[7 + 2 * i];
                answer = concat(answer, concat(new byte[]{kind, kind, req[8 + 2 * i]},
                        concat(le32(PARTITION_ADDRESS + kind * PARTITION_LENGTH), le32(PARTITION_LENGTH))));
            }
            return frame(req[0], 0x5D, 0x1C00, answer);
        });
        headset.on(0x1C08, (bud, req) -> {
            mode.put(bud, req[7]);
            return frame(req[0], 0x5D, 0x1C08, new byte[]{0});
        });
        headset.on(0x1C1C, (bud, req) -> frame(req[0], 0x5D, 0x1C1C, new byte[]{0, 0, req[7], 0, 0}));
        // The address and length follow one more byte in the partition-table request.
        headset.on(0x0433, (bud, req) -> {
            int at = partitionTable(bud) ? 13 : 12;
            int length = (req[at] & 0xFF) | (req[at + 1] & 0xFF) << 8 | (req[at + 2] & 0xFF) << 16 | (req[at + 3] & 0xFF) << 24;
            byte[] bitmap = new byte[(length / 4096 + 7) / 8];
            Arrays.fill(bitmap, bud.erased ? (byte) 0xFF : 0);
            byte[] echo = concat(new byte[]{0}, Arrays.copyOfRange(req, 6, at + 4));
            return frame(req[0], 0x5D, 0x0433, concat(concat(echo, le16(bitmap.length)), bitmap));
        });
        // A digest that matches nothing: every block is written.
        headset.on(0x0431, (bud, req) -> frame(req[0], 0x5D, 0x0431,
                concat(concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 16)), new byte[32])));
        headset.on(0x1C0A, (bud, req) -> partitionTable(bud) ? frame(req[0], 0x5D, 0x1C0A, new byte[]{0}) : Headset.ok(req));
        headset.on(0x1C06, (bud, req) -> {
            bud.fotaState = Headset.u16(req, 6);
            return Headset.ok(req);
        });
        headset.on(0x0404, (bud, req) -> frame(req[0], 0x5D, 0x0404,
                concat(new byte[]{0}, Arrays.copyOfRange(req, 6, partitionTable(bud) ? req.length : 15))));
        headset.on(0x0402, (bud, req) -> {
            int pages = req[7];
            byte[] addresses = new byte[4 * pages];
            for (int i = 0; i < pages; i++) {
                System.arraycopy(req, 8 + i * 261 + 1, addresses, 4 * i, 4);
            }
            return Headset.answer(req, concat(new byte[]{0, req[6], (byte) pages}, addresses));
        });
        headset.on(0x1C01, (bud, req) -> {
            if (!partitionTable(bud)) {
                return frame(req[0], 0x5D, 0x1C01, new byte[]{0, 1, req[7], req[8]});
            }
            bud.fotaState = mode.getOrDefault(bud, (byte) 1) == 3 ? 0x0311 : 0x0211;
            return frame(req[0], 0x5D, 0x1C01, new byte[]{0});
        });
        headset.on(0x1C1B, (bud, req) -> frame(req[0], 0x5D, 0x1C1B, new byte[]{0}));
        headset.on(0x1C03, (bud, req) -> {
            bud.fotaState = 0x0101;
            return partitionTable(bud) ? frame(req[0], 0x5D, 0x1C03, new byte[]{0}) : Headset.ok(req);
        });
        // The agent reboots into the new image and drops the link without an answer; a partner
        // with the partition table answers it.
        headset.on(0x1C02, (bud, req) -> {
            bud.fotaState = 0x0101;
            bud.version = bud.newVersion;
            if (bud == headset.partner && partitionTable(bud)) {
                return Headset.ok(req);
            }
            Headset.dropLater(headset::drop);
            return null;
        });
        tws(headset);
    }

    /**
     * The TWS ids that LE-audio earbuds get (FotaManager2 in TWS mode): the partition query
     * for both earbuds, and the commit of both, after which each earbud whose image is written and
     * checked (state 0x..11) runs the new version; the agent drops the link.
     */
    private static void tws(Headset headset) {
        // Status, role, storage type, the agent's partition, one more byte, the partner's partition.
        byte[] partition = concat(le32(PARTITION_ADDRESS), le32(PARTITION_LENGTH));
        headset.on(0x1C14, (bud, req) -> frame(req[0], 0x5D, 0x1C14,
                concat(concat(new byte[]{0, 0, 0}, partition), concat(new byte[]{0}, partition))));
        headset.on(0x1C11, (bud, req) -> {
            for (Earbud e : new Earbud[]{headset.agent, headset.partner}) {
                if ((e.fotaState & 0xFF) == 0x11) e.version = e.newVersion;
                e.fotaState = 0x0101;
            }
            Headset.dropLater(headset::drop);
            return frame(req[0], 0x5D, 0x1C11, new byte[]{0});
        });
    }

    /** Whether the earbud answers in the partition-table format (fota.FotaManager, AB1562 chips). */
    private static boolean partitionTable(Earbud bud) {
        return bud.chipName.toUpperCase().contains("AB1562");
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
