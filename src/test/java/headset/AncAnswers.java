package headset;

import static headset.Headset.answer;
import static headset.Headset.concat;
import static headset.Headset.frame;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The headset stand-in's answers to the noise-cancelling commands of manager D
 * (lorvevel.anc.AncManager) and of its user-trigger flow (app.selralia.AncUserTriggerStateMachine):
 * module reads and sets (0x0901/0x0900; the ANC filter and gain are module 5), ANC on/off and the
 * full adaptive ANC set (0x0E06), full adaptive ANC status and performance (0x0E26), wind and
 * environment detection (0x0E17, 0x0E15), the user-trigger flow steps (0x0E13, answered with their
 * done notification), recordings, their data and the user-trigger status (0x0E16), and the
 * user-trigger coefficients (0x0E14). A set changes the earbud's state, a get reads it.
 */
public class AncAnswers {
    /** Noise-cancelling state of one earbud. */
    public static class Anc {
        public byte filter = 1;
        public short gain = 100;
        public byte defaultFilter = 1;
        /** The filter a user-trigger coefficient update makes, and the compensation status. */
        public byte userTriggerFilter = 9;
        public byte compensationStatus = 1;
        /** Full adaptive ANC: device mode, power saving, passive rate, active rate, coef update time. */
        public byte[] fullAdaptive = {10, 0, 0, 0, 0};
        /** 0x0900/0x0901 module values by module id. */
        public final Map<Integer, byte[]> modules = new ConcurrentHashMap<>();
        /** 0x0E17 detection on/off by type (0 wind, 3 environment). */
        public final Map<Integer, Byte> detection = new ConcurrentHashMap<>();
        public byte[] windInfo = {1, 2, 0, 0, 3};
        /** Environment info: two levels in hundredths, a type, one value per earbud (LE). */
        public byte[] environmentInfo = {(byte) 250, 0, 100, 0, 1, 10, 0, 20, 0};
        /** Recorded data as type-length-value records: Pz FIR data (3) and its status (4); Sz data (5). */
        public byte[] pz = {3, 4, 0, 1, 2, 3, 4, 4, 2, 0, 0, 0};
        public byte[] sz = {5, 4, 0, 1, 2, 3, 4};
        /** The UU threshold and coefficients of the last update; null after a restore. */
        public byte[] coef;
    }

    public final Map<Earbud, Anc> state = new ConcurrentHashMap<>();

    public AncAnswers(Headset headset) {
        headset.on(0x0900, (bud, req) -> {
            anc(bud).modules.put(u16(req, 6), new byte[]{req[8]});
            return answer(req, new byte[]{req[6], req[7], 0});
        });
        headset.on(0x0901, (bud, req) -> {
            Anc anc = anc(bud);
            byte[] value = u16(req, 6) == 5 ? new byte[]{anc.filter, (byte) anc.gain, (byte) (anc.gain >> 8), 0}
                    : anc.modules.getOrDefault(u16(req, 6), new byte[1]);
            return answer(req, concat(new byte[]{req[6], req[7], 0}, value));
        });
        headset.on(0x0E06, (bud, req) -> {
            Anc anc = anc(bud);
            anc.filter = req[7] == 0x0A ? req[8] : 0;
            if (req.length >= 18) {
                anc.fullAdaptive = new byte[]{req[12], req[13], req[15], req[16], req[17]};
            }
            return answer(req, concat(new byte[]{0}, Arrays.copyOfRange(req, 7, req.length)));
        });
        headset.on(0x0E26, (bud, req) -> {
            Anc anc = anc(bud);
            if (req[7] == 13) {
                return answer(req, concat(new byte[]{0, 13}, anc.fullAdaptive));
            }
            if (req[7] == 15) {
                return answer(req, new byte[]{0, 15, 10, 0, req[10], req[11], 0, 0, 0, 0, 0, 0, 0, 0});
            }
            anc.fullAdaptive[0] = req[7];
            return answer(req, new byte[]{0, req[7], 0});
        });
        headset.on(0x0E17, (bud, req) -> {
            if (req[7] != 2) {
                anc(bud).detection.put((int) req[6], req[7]);
            }
            return answer(req, new byte[]{0, req[6], anc(bud).detection.getOrDefault((int) req[6], (byte) 0)});
        });
        headset.on(0x0E15, (bud, req) -> answer(req, concat(new byte[]{0, req[6]}, req[6] == 3 ? anc(bud).environmentInfo : anc(bud).windInfo)));
        headset.on(0x0E13, (bud, req) -> {
            byte[] done = new byte[15];
            done[13] = 0x0F;
            done[14] = req[7];
            return concat(answer(req, new byte[]{0, req[6], req[7]}), frame(req[0], 0x5D, 0x0E13, done));
        });
        headset.on(0x0E16, (bud, req) -> {
            Anc anc = anc(bud);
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
            Anc anc = anc(bud);
            boolean update = req[8] == 0x11;
            anc.coef = update ? Arrays.copyOfRange(req, 16, req.length) : null;
            return answer(req, new byte[]{0, req[7], update ? anc.userTriggerFilter : anc.defaultFilter});
        });
    }

    public Anc anc(Earbud bud) {
        return state.computeIfAbsent(bud, b -> new Anc());
    }

    private static int u16(byte[] req, int at) {
        return (req[at] & 0xFF) | (req[at + 1] & 0xFF) << 8;
    }
}
