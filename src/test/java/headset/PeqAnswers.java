package headset;

import static headset.Headset.answer;
import static headset.Headset.concat;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The headset stand-in's answers to the EQ commands of lorvevel.peq.PeqManager: the realtime EQ
 * (0x0E03), whose coefficient blocks (NativePeq's layout: rate code, 0, section count LE, five
 * 32-bit coefficients a section) it checks and keeps, and the host audio save (0x09FD). Where no
 * other answer file has them yet: NV writes and reclaims (0x0A01, 0x0A03) and the set and get of a
 * module's index (0x0900, 0x0901; module 0 is the running EQ group). NV reads (path data, band sets,
 * UI ext data, coefficients) are the Headset's own, from the earbud's NV keys.
 */
public class PeqAnswers {
    /** Per earbud, the realtime EQ last sent: rate code → coefficients, five a section. */
    public final Map<Earbud, Map<Integer, int[]>> realtime = new ConcurrentHashMap<>();
    /** Per earbud, 0x0900/0x0901 module values by module id. */
    public final Map<Earbud, Map<Integer, byte[]>> modules = new ConcurrentHashMap<>();

    public PeqAnswers(Headset headset) {
        headset.on(0x0E03, (bud, req) -> {
            Map<Integer, int[]> blocks = new ConcurrentHashMap<>();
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
                realtime.put(bud, blocks);
            }
            return answer(req, new byte[]{(byte) (whole ? 0 : 1)});
        });
        headset.on(0x09FD, (bud, req) -> answer(req, new byte[]{0}));
        headset.handlers.putIfAbsent(0x0A01, (bud, req) -> {
            bud.nv.put(u16(req, 6), Arrays.copyOfRange(req, 8, req.length));
            return answer(req, new byte[]{0});
        });
        headset.handlers.putIfAbsent(0x0A03, (bud, req) -> answer(req, new byte[]{0}));
        headset.handlers.putIfAbsent(0x0900, (bud, req) -> {
            modules(bud).put(u16(req, 6), new byte[]{req[8]});
            return answer(req, new byte[]{req[6], req[7], 0});
        });
        headset.handlers.putIfAbsent(0x0901, (bud, req) ->
                answer(req, concat(new byte[]{req[6], req[7], 0}, modules(bud).getOrDefault(u16(req, 6), new byte[1]))));
    }

    private Map<Integer, byte[]> modules(Earbud bud) {
        return modules.computeIfAbsent(bud, b -> new ConcurrentHashMap<>());
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }
}
