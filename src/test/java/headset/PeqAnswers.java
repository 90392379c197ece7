package headset;

import static headset.Headset.answer;
import static headset.Headset.ok;
import static headset.Headset.u16;

import java.util.HashMap;
import java.util.Map;

/**
 * The headset stand-in's answers to the EQ commands of lorvevel.peq.PeqManager: the realtime EQ
 * (0x0E03), whose coefficient blocks (NativePeq's layout: rate code, 0, section count LE, five
 * 32-bit coefficients a section) it checks and keeps in Earbud.realtimeEq, and the host audio save
 * (0x09FD). NV reads, writes and reclaims (path data, band sets, UI ext data, coefficients) and the
 * set and get of a module's index (0x0900, 0x0901; module 0 is the running EQ group) are the
 * Headset's own, from the earbud's NV keys and modules.
 */
public class PeqAnswers {
    public PeqAnswers(Headset headset) {
        headset.on(0x0E03, (bud, req) -> {
            Map<Integer, int[]> blocks = new HashMap<>();
            int pos = 11;
            for (int n = u16(req, 7); n > 0 && pos + 4 <= req.length; n--) {
                int[] coefs = new int[u16(req, pos + 2) * 5];
                for (int i = 0; i < coefs.length && pos + 8 + i * 4 <= req.length; i++) {
                    coefs[i] = u16(req, pos + 4 + i * 4) | u16(req, pos + 6 + i * 4) << 16;
                }
                blocks.put((int) req[pos], coefs);
                pos += 4 + coefs.length * 4;
            }
            boolean whole = pos == req.length && blocks.size() == u16(req, 7);
            if (whole) {
                bud.realtimeEq = blocks;
            }
            return answer(req, new byte[]{(byte) (whole ? 0 : 1)});
        });
        headset.on(0x09FD, (bud, req) -> ok(req));
    }
}
