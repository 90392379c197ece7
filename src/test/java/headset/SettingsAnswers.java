package headset;

import static headset.Headset.answer;
import static headset.Headset.concat;
import static headset.Headset.ok;
import static headset.Headset.u16;

import java.util.Arrays;

/**
 * The headset stand-in's answers to the commands of the settings managers mmi.MmiManager and
 * lorvevel.mmi.MmiStageManager, on top of app.listener.MmiManager's (MmiAnswers) and the Headset's
 * own (NV writes, sets and reads by module, such as mmi.MmiManager's share mode): mmi.MmiManager's
 * app-common modules set (0x2C82) and read (0x2C83); MmiStageManager's NV write and read with
 * the NV id (0x0A0D, 0x0A0C), DSP suspend and resume
 * (0x0E01, 0x0E02), audio feature capability (0x0E30) and the LE-audio BIS commands
 * (0x2200-0x2209). A set changes the earbud's state, a get reads it; every answer has status 0.
 */
public class SettingsAnswers extends MmiAnswers {
    /** App-common module m of 0x2C82/0x2C83 is kept as module APP | m, apart from 0x0901's. */
    public static final int APP = 0x20000;

    public SettingsAnswers(Headset headset) {
        super(headset);
        headset.on(0x2C82, (bud, req) -> {
            bud.modules.put(APP | u16(req, 6), Arrays.copyOfRange(req, 8, req.length));
            return answer(req, new byte[]{0, req[6], req[7]});
        });
        headset.on(0x2C83, (bud, req) -> answer(req, concat(new byte[]{0, req[6], req[7]}, bud.module(APP | u16(req, 6)))));
        headset.on(0x0A0D, (bud, req) -> {
            bud.nv.put(u16(req, 6), Arrays.copyOfRange(req, 8, req.length));
            return answer(req, new byte[]{0, req[6], req[7]});
        });
        headset.on(0x0A0C, (bud, req) -> {
            byte[] data = bud.nvData(u16(req, 6));
            return answer(req, concat(new byte[]{0, req[6], req[7], (byte) data.length, (byte) (data.length >> 8)}, data));
        });
        headset.on(0x0E30, (bud, req) -> answer(req, concat(new byte[]{0, 0}, bud.audioFeatures)));
        for (int id : new int[]{0x0E01, 0x0E02, 0x2200, 0x2201, 0x2209}) {
            headset.on(id, (bud, req) -> ok(req));
        }
        headset.on(0x2202, (bud, req) -> bis(bud, req, (byte) 1));
        headset.on(0x2203, (bud, req) -> bis(bud, req, (byte) 0));
        headset.on(0x2204, (bud, req) -> bis(bud, req, (byte) 0));
        headset.on(0x2208, (bud, req) -> answer(req, new byte[]{0, bud.bisState}));
    }

    private static byte[] bis(Earbud bud, byte[] req, byte state) {
        bud.bisState = state;
        return ok(req);
    }
}
