package headset;

import static headset.Headset.answer;
import static headset.Headset.concat;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The headset stand-in's answers to the settings commands of manager A (shared/map/mmi-settings.md
 * §1): NV writes, reclaims and reloads, key actions to RAM, IR, ANC, reads by module (0x0901), MMI
 * keys (game and share mode), find-me, the agent channel and the device link (pairing mode, link
 * history). A set changes the earbud's state, a get reads it; NV reads are the Headset's own.
 */
public class MmiAnswers {
    /** Per earbud, the value bytes a 0x0901 read of a module answers after its status. */
    public final Map<Earbud, Map<Integer, byte[]>> modules = new ConcurrentHashMap<>();
    /** Answer of the agent-channel query: whether the agent is the right earbud. */
    public volatile boolean agentIsRight = true;

    public MmiAnswers(Headset headset) {
        headset.on(0x0A01, (bud, req) -> {
            bud.nv.put(u16(req, 6), Arrays.copyOfRange(req, 8, req.length));
            return ok(req);
        });
        headset.on(0x0A03, (bud, req) -> ok(req));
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
        // ANC on, off and gain: the reply echoes the request after its first byte.
        headset.on(0x0E06, (bud, req) -> answer(req, concat(new byte[]{0}, Arrays.copyOfRange(req, 7, req.length))));
        headset.on(0x0901, (bud, req) -> answer(req, concat(new byte[]{req[6], req[7], 0}, module(bud, u16(req, 6)))));
        // MMI keys: 0xA4/0xA5 game mode on/off (module 6), 0xB6/0xB5 share mode on/off (module 12).
        headset.on(0x1101, (bud, req) -> {
            int key = req[6] & 0xFF;
            if (key == 0xA4 || key == 0xA5) setModule(bud, 6, new byte[]{(byte) (key == 0xA4 ? 1 : 0)});
            if (key == 0xB6 || key == 0xB5) setModule(bud, 12, new byte[]{(byte) (key == 0xB6 ? 1 : 0)});
            return ok(req);
        });
        headset.on(0x2C01, (bud, req) -> ok(req));
        headset.on(0x0CD4, (bud, req) -> answer(req, new byte[]{0, (byte) (agentIsRight ? 1 : 0)}));
        // Device link: first byte 1 sets, 0 gets; sub-command 1 link history (no entries), 2 link
        // device, 3 pairing mode. The reply echoes those three bytes after the status.
        headset.on(0x2C86, (bud, req) -> {
            byte[] echo = concat(new byte[]{0}, Arrays.copyOfRange(req, 6, 9));
            int sub = u16(req, 7);
            if (req[6] == 1) {
                setModule(bud, 0x10000 | sub, new byte[]{req[9]});
                return answer(req, echo);
            }
            return answer(req, concat(echo, sub == 1 ? new byte[]{0} : module(bud, 0x10000 | sub)));
        });
    }

    public void setModule(Earbud bud, int module, byte[] value) {
        modules.computeIfAbsent(bud, b -> new ConcurrentHashMap<>()).put(module, value);
    }

    /** A module nothing has set reads as four zero bytes. */
    public byte[] module(Earbud bud, int module) {
        return modules.getOrDefault(bud, Map.of()).getOrDefault(module, new byte[4]);
    }

    private static byte[] ok(byte[] request) {
        return answer(request, new byte[]{0});
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }
}
