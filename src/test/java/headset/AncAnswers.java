package headset;

import static headset.Headset.answer;
import static headset.Headset.concat;
import static headset.Headset.frame;

import java.util.Arrays;

/**
 * The headset stand-in's answers to the noise-cancelling commands of lorvevel.anc.AncManager, of
 * its user-trigger flow (app.selralia.AncUserTriggerStateMachine) and of app.listener.MmiManager:
 * ANC on (filter), off, the gain of the filter on (the ANC gain of module 5 for
 * filters 1-4, else the pass-through gain, module 7) and the full adaptive ANC set
 * (0x0E06), full adaptive ANC status and performance (0x0E26), wind and environment detection
 * (0x0E17, 0x0E15), the sealing test (0x0E13 mode 0: both earbuds' Earbud.sealing in its
 * notification), the user-trigger flow steps (0x0E13, answered with their done notification),
 * recordings, their data and the user-trigger status (0x0E16), and the user-trigger coefficients
 * (0x0E14). Module reads and sets (0x0901/0x0900; the ANC filter and gain are module 5) are the
 * Headset's own. A set changes the earbud's state (Earbud.anc), a get reads it.
 */
public class AncAnswers {
    public AncAnswers(Headset headset) {
        headset.on(0x0E06, (bud, req) -> {
            Earbud.Anc anc = bud.anc;
            if (req[7] == 0x0F && anc.filter >= 1 && anc.filter <= 4) {
                anc.gain = (short) Headset.u16(req, 8);
            } else if (req[7] == 0x0F) {
                bud.modules.put(7, Arrays.copyOfRange(req, 8, 10));
            } else {
                anc.filter = req[7] == 0x0A ? req[8] : 0;
            }
            if (req.length >= 18) {
                anc.fullAdaptive = new byte[]{req[12], req[13], req[15], req[16], req[17]};
            }
            return answer(req, concat(new byte[]{0}, Arrays.copyOfRange(req, 7, req.length)));
        });
        headset.on(0x0E26, (bud, req) -> {
            Earbud.Anc anc = bud.anc;
            if (req[7] == 13) {
                return answer(req, concat(new byte[]{0, 13}, anc.fullAdaptive));
            }
            if (req[7] == 15) {
                // Chunk 0: a 7-byte header and one 103-byte block per ANC filter; chunks 1 and 2:
                // a 4-byte header and 640, then 560 bytes of response samples.
                int length = req[11] == 0 ? 7 + 4 * 103 : req[11] == 1 ? 4 + 640 : 4 + 560;
                byte[] chunk = new byte[4 + length];
                chunk[1] = 15;
                chunk[2] = (byte) length;
                chunk[3] = (byte) (length >> 8);
                chunk[4] = req[10];
                chunk[5] = req[11];
                return answer(req, chunk);
            }
            anc.fullAdaptive[0] = req[7];
            return answer(req, new byte[]{0, req[7], 0});
        });
        headset.on(0x0E17, (bud, req) -> {
            if (req[7] != 2) {
                bud.anc.detection.put((int) req[6], req[7]);
            }
            return answer(req, new byte[]{0, req[6], bud.anc.detection.getOrDefault((int) req[6], (byte) 0)});
        });
        headset.on(0x0E15, (bud, req) -> answer(req, concat(new byte[]{0, req[6]}, req[6] == 3 ? bud.anc.environmentInfo : bud.anc.windInfo)));
        headset.on(0x0E13, (bud, req) -> {
            if (req[6] == 0) {
                byte[] sealing = new byte[15];
                sealing[13] = headset.agent.sealing;
                sealing[14] = headset.partner.sealing;
                return concat(answer(req, new byte[]{0, req[6], req[7]}), frame(req[0], 0x5D, 0x0E13, sealing));
            }
            byte[] done = new byte[15];
            done[13] = 0x0F;
            done[14] = req[7];
            return concat(answer(req, new byte[]{0, req[6], req[7]}), frame(req[0], 0x5D, 0x0E13, done));
        });
        headset.on(0x0E16, (bud, req) -> {
            Earbud.Anc anc = bud.anc;
            byte[] echo = concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 12));
            if (req[9] == 2) {
                return answer(req, concat(echo, new byte[]{0, 0, anc.compensationStatus, anc.userTriggerFilter, anc.defaultFilter}));
            }
            byte[] data = req[10] == 0 ? anc.pz : anc.sz;
            if (req[9] == 1) {
                return frame(req[0], 0x5D, 0x0E16, concat(echo, concat(new byte[2], data)));
            }
            return concat(answer(req, concat(echo, new byte[5])),
                    frame(req[0], 0x5D, 0x0E16, concat(echo, new byte[]{0, 0, 1, (byte) data.length, (byte) (data.length >> 8)})));
        });
        headset.on(0x0E14, (bud, req) -> {
            Earbud.Anc anc = bud.anc;
            boolean update = req[8] == 0x11;
            anc.coef = update ? Arrays.copyOfRange(req, 16, req.length) : null;
            return answer(req, new byte[]{0, req[7], update ? anc.userTriggerFilter : anc.defaultFilter});
        });
    }
}
