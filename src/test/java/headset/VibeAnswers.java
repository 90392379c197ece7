package headset;

import static headset.Headset.answer;
import static headset.Headset.concat;
import static headset.Headset.u16;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The headset stand-in's answers to the jobs of the .vibe channel (VibePlugin), on top of the other
 * answer files, all from the earbuds' state: NV reads of the device name (0xF202; 0xF203 while
 * nothing was written there), the audio channel (0xF2B5) and the device info (0xF500, 0x1003 for
 * AB158x: short and long id, 20 bytes each; the firmware info 0x1C09 carries the same ids); battery
 * and version asked for the partner; a custom command (0x3000) with a notification of the earbud's
 * own; and the notifications that follow the LE-audio broadcast commands.
 */
public class VibeAnswers {
    public VibeAnswers(Headset headset) {
        Headset.CommandHandler nv = headset.handlers.get(0x0A00);
        headset.on(0x0A00, (bud, req) -> {
            int key = u16(req, 6);
            if (key == 0xF202 || key == 0xF203 && !bud.nv.containsKey(key)) {
                return data(req, bud.name.getBytes(StandardCharsets.UTF_8));
            }
            // audio channel: byte 1 is 2 on the right earbud, 1 on the left
            if (key == 0xF2B5 && !bud.nv.containsKey(key)) {
                return data(req, new byte[]{0, (byte) (bud.right ? 2 : 1), 0, 0, 0});
            }
            if (key == 0xF500 || key == 0x1003) {
                return data(req, concat(text(bud.shortId), text(bud.longId)));
            }
            return nv.answer(bud, req);
        });
        // Battery (0x0CD6) and version (0x1C07) asked with role byte 1 are the agent's answers about
        // its partner.
        for (int id : new int[]{0x0CD6, 0x1C07}) {
            Headset.CommandHandler own = headset.handlers.get(id);
            headset.on(id, (bud, req) -> own.answer(req.length == 7 && req[6] == 1 ? headset.partner : bud, req));
        }
        // Firmware info (0x1C09, the AB1562 controls' device info): status, type, 0, length, then 6
        // bytes, 3 bytes of update state and the two ids.
        headset.on(0x1C09, (bud, req) -> {
            byte[] info = concat(new byte[9], concat(text(bud.shortId), text(bud.longId)));
            return Headset.frame(req[0], 0x5D, 0x1C09, concat(new byte[]{0, 0, 0, (byte) info.length}, info));
        });
        // Custom command 0x3000: op at byte 6; 1 sets the data that follows, 0 reads it, 2 reads it
        // and pushes it once more as the earbud's own notification (0x5D, 0x3001).
        headset.on(0x3000, (bud, req) -> {
            if (req[6] == 1) {
                bud.custom = Arrays.copyOfRange(req, 7, req.length);
            }
            byte[] reply = answer(req, concat(new byte[]{0}, bud.custom));
            return req[6] == 2 ? concat(reply, Headset.frame(req[0], 0x5D, 0x3001, bud.custom)) : reply;
        });
        // LE-audio broadcast: SettingsAnswers' answers (0x2200-0x2209, the BIS state), then the agent's
        // own notifications (0x5D, same ids): the source a scan finds, the BIG info and the subgroups of
        // the source selected, the BIG sync when a subgroup plays (synced unless encrypted without a
        // code) and the BIS terminated when it stops.
        wrap(headset, 0x2200, (bud, req) -> source(bud));
        wrap(headset, 0x2209, (bud, req) -> {
            bud.broadcastCode = Arrays.copyOfRange(req, 6, req.length);
            return null;
        });
        wrap(headset, 0x2201, (bud, req) -> {
            byte[] addr = Arrays.copyOfRange(req, 6, 12);
            bud.selectedSource = String.format("%02X:%02X:%02X:%02X:%02X:%02X", addr[5], addr[4], addr[3], addr[2], addr[1], addr[0]);
            return concat(Headset.frame(5, 0x5D, 0x2209, new byte[]{(byte) (bud.encrypted ? 1 : 0)}), Headset.frame(5, 0x5D, 0x2201, SUBGROUPS));
        });
        wrap(headset, 0x2202, (bud, req) -> {
            boolean synced = !bud.encrypted || !Arrays.equals(bud.broadcastCode, new byte[bud.broadcastCode.length]);
            return Headset.frame(5, 0x5D, 0x2202, new byte[]{0, (byte) (synced ? 1 : 0)});
        });
        wrap(headset, 0x2203, (bud, req) -> Headset.frame(5, 0x5D, 0x2203, new byte[]{0x16}));
    }

    /**
     * Synced, one subgroup: index 0, LC3, codec config 48 kHz / 10 ms / 100 bytes, metadata length 1
     * (the parser reads the BIS count next), one BIS: index 1, front left.
     */
    private static final byte[] SUBGROUPS = {1, 1, 0, 6, 0, 0, 0, 0, 10, 2, 1, 8, 2, 2, 1, 3, 4, 100, 0, 1, 1, 1, 6, 5, 3, 1, 0, 0, 0};

    /** Answers with the earlier handler, then, on the agent only, sends the notifications push makes. */
    private static void wrap(Headset headset, int id, Headset.CommandHandler push) {
        Headset.CommandHandler first = headset.handlers.get(id);
        headset.on(id, (bud, req) -> {
            byte[] reply = first.answer(bud, req);
            byte[] more = push.answer(bud, req);
            return bud == headset.agent && more != null ? concat(reply, more) : reply;
        });
    }

    /** The scan notification: status, address type, address (LE), SID, RSSI, then the PBP records. */
    private static byte[] source(Earbud bud) {
        byte[] addr = new byte[6];
        String[] part = bud.sourceAddress.split(":");
        for (int i = 0; i < 6; i++) {
            addr[5 - i] = (byte) Integer.parseInt(part[i], 16);
        }
        byte[] name = bud.sourceName.getBytes(StandardCharsets.UTF_8);
        byte[] pbp = concat(concat(new byte[]{(byte) (name.length + 1), 0x30}, name),
                new byte[]{6, 0x16, 0x52, 0x18, (byte) bud.broadcastId, (byte) (bud.broadcastId >> 8), (byte) (bud.broadcastId >> 16),
                        4, 0x16, 0x56, 0x18, (byte) (bud.encrypted ? 1 : 0)});
        byte[] payload = concat(concat(new byte[]{0, 0}, addr), new byte[]{bud.sourceSid, bud.sourceRssi, (byte) pbp.length});
        return Headset.frame(5, 0x5D, 0x2200, concat(payload, pbp));
    }

    private static byte[] data(byte[] req, byte[] data) {
        return answer(req, concat(new byte[]{(byte) data.length, (byte) (data.length >> 8)}, data));
    }

    private static byte[] text(String s) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 20);
    }
}
