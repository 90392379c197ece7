package headset;

import static headset.Headset.answer;
import static headset.Headset.concat;
import static headset.Headset.ok;
import static headset.Headset.u16;

import java.util.Arrays;

/**
 * The headset stand-in's answers to the settings commands of app.listener.MmiManager: NV reloads,
 * key actions to RAM, IR, MMI keys (game and share mode), find-me, the agent
 * channel and the device link (pairing mode, link history, links). A set changes the earbud's state, a get
 * reads it; NV reads and writes, reads by module (0x0901) are the Headset's own, ANC is AncAnswers'.
 */
public class MmiAnswers {
    /** Device-link setting s of 0x2C86 is kept as module LINK | s. */
    public static final int LINK = 0x10000;

    public MmiAnswers(Headset headset) {
        headset.on(0x0A09, (bud, req) -> ok(req));
        // Key actions written to RAM are what the key-map read answers afterwards.
        headset.on(0x0A0A, (bud, req) -> {
            bud.nv.put(0xF2E7, Arrays.copyOfRange(req, 6, req.length));
            return ok(req);
        });
        headset.on(0x000A, (bud, req) -> {
            bud.nv.put(0xF2F0, new byte[]{req[6]});
            return ok(req);
        });
        // MMI keys: 0xA4/0xA5 game mode on/off (module 6); the share-mode keys switch the state of
        // module 12: 0xB6 between 0 and 2 (sharing), 0xB5 between 0 and 1 (following).
        headset.on(0x1101, (bud, req) -> {
            int key = req[6] & 0xFF;
            if (key == 0xA4 || key == 0xA5) bud.modules.put(6, new byte[]{(byte) (key == 0xA4 ? 1 : 0)});
            if (key == 0xB6 || key == 0xB5) {
                byte on = (byte) (key == 0xB6 ? 2 : 1);
                bud.modules.put(12, new byte[]{bud.module(12)[0] == on ? 0 : on});
            }
            return ok(req);
        });
        headset.on(0x2C01, (bud, req) -> {
            bud.findMe = Arrays.copyOfRange(req, 6, req.length);
            return ok(req);
        });
        headset.on(0x0CD4, (bud, req) -> answer(req, new byte[]{0, (byte) (bud.right ? 1 : 0)}));
        // Device link: first byte 1 sets, 0 gets; sub-command 1 link history (count, then the
        // records), 2 link device (mode, address: sets the status of that address's record), 3
        // pairing mode. The reply echoes those three bytes after the status.
        headset.on(0x2C86, (bud, req) -> {
            byte[] echo = concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 9));
            int sub = u16(req, 7);
            if (req[6] == 1) {
                bud.modules.put(LINK | sub, new byte[]{req[9]});
                if (sub == 2) link(bud, req[9], Arrays.copyOfRange(req, 10, 16));
                return answer(req, echo);
            }
            if (sub == 1) {
                byte[] history = {(byte) bud.linkHistory.size()};
                for (byte[] record : bud.linkHistory) history = concat(history, record);
                return answer(req, concat(echo, history));
            }
            return answer(req, concat(echo, bud.module(LINK | sub)));
        });
    }

    /** Sets the status of the history record of an address, adding a record without a name if none has it. */
    private static void link(Earbud bud, byte status, byte[] address) {
        for (byte[] record : bud.linkHistory) {
            if (Arrays.equals(Arrays.copyOfRange(record, 1, 7), address)) {
                record[0] = status;
                return;
            }
        }
        bud.linkHistory.add(concat(concat(new byte[]{status}, address), new byte[30]));
    }
}
