package app.control;

import static app.control.GamingCallsTest.answer;
import static app.control.GamingCallsTest.changed;
import static app.control.GamingCallsTest.connect;
import static app.control.GamingCallsTest.device;
import static app.control.GamingCallsTest.notSupported;
import static app.control.GamingCallsTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import headset.Headset;
import headset.Sdk;

import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncSettings.UI_ANC_FILTER;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The noise-cancelling calls of the device controls (ANC settings with their ANC and pass-through
 * gains, pure ANC gain, the ANC user trigger, ear canal compensation), from the control through
 * SdkManager's queue, app.listener.MmiManager or lorvevel.anc.AncManager and their stages to the
 * headset stand-in (AncAnswers) and back.
 */
@RunWith(RobolectricTestRunner.class)
public class AncCallsTest {
    static LorvevelAncSettings settings(UI_ANC_FILTER filter, double gain) {
        LorvevelAncSettings settings = new LorvevelAncSettings();
        settings.setFilter(filter.ordinal());
        settings.setGain(gain);
        return settings;
    }

    static LorvevelAncSettings ancSetting() {
        return (LorvevelAncSettings) ((List<?>) read(l -> device().getAncSetting(l))).get(0);
    }

    static LorvevelAncUserTriggerSettings userTrigger(Object content) {
        return (LorvevelAncUserTriggerSettings) content;
    }

    /**
     * A filter and its gain are set and read back from the earbud; a pass-through filter set with
     * saving is also written to both earbuds' ANC record (NV). AB155x keeps the other bits of the
     * record's first byte, which it reads before the write.
     */
    @Test
    public void ancSettingsAreSetAndReadBackOnEveryChip() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            headset.agent.nv.put(0xE18C, new byte[]{(byte) 0x80, 1, 100, 0, 0, 0});
            changed(l -> device().setAncSetting(settings(UI_ANC_FILTER.ANC2, 0.5), false, l));
            LorvevelAncSettings anc = ancSetting();
            assertEquals(chip, UI_ANC_FILTER.ANC2.ordinal(), anc.getFilter());
            assertEquals(chip, 0.5, anc.getGain(), 1e-9);

            changed(l -> device().setAncSetting(settings(UI_ANC_FILTER.PassThrough1, 0.7), true, l));
            anc = ancSetting();
            assertEquals(chip, UI_ANC_FILTER.PassThrough1.ordinal(), anc.getFilter());
            assertEquals(chip, 0.7, anc.getGain(), 1e-9);
            byte[] saved = headset.agent.nv.get(chip.equals("AB1555") ? 0xE18C : 0xE1E0);
            assertEquals(chip, headset.agent.anc.filter, saved[1]);
            assertArrayEquals(chip, saved, headset.partner.nv.get(chip.equals("AB1555") ? 0xE18C : 0xE1E0));
            if (chip.equals("AB1555")) {
                assertEquals((byte) 0x81, saved[0]);
            }
            if (chip.equals("AB1585")) {
                // A save queued once the earbud has answered everything else still goes out.
                headset.agent.nv.remove(0xE1E0);
                ((LorvevelDeviceControlImpl) device()).saveAncSettingToNv();
                Sdk.waitUntil(() -> headset.agent.nv.containsKey(0xE1E0));
                assertArrayEquals(saved, headset.agent.nv.get(0xE1E0));
            }
        }
        // The global listener hears what the caller hears.
        GamingCallsTest.Heard global = new GamingCallsTest.Heard();
        device().registerGlobalListener(global);
        Object[] caller = answer(l -> device().getAncSetting(l));
        Sdk.waitUntil(() -> !global.got.isEmpty());
        assertSame(caller[2], global.got.get(0)[2]);
        assertEquals(LorvevelMessageID.ANC_STATUS, ((LorvevelBaseMsg) caller[2]).getMsgID());
    }

    /** Only AB158x sets the gain alone; it goes to the filter that is on. */
    @Test
    public void pureAncGainIsSetOnAb158xOnly() throws Exception {
        connect("AB1585");
        changed(l -> device().setAncSetting(settings(UI_ANC_FILTER.ANC1, 0.5), false, l));
        assertEquals((short) 80, changed(l -> device().setPureAncGain(0.8, l)));
        assertEquals(0.8, ancSetting().getGain(), 1e-9);
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568"}) {
            Headset headset = connect(chip);
            notSupported(headset, l -> device().setPureAncGain(0.8, l));
        }
    }

    /**
     * The user trigger records on both earbuds, computes new coefficients and writes them to both;
     * an update writes the given ones, a restore goes back to the default filter's. A stop while
     * the trigger runs ends it as stopped by the user.
     */
    @Test
    public void ancUserTriggerRunsOnAb1568AndAb158x() throws Exception {
        for (String chip : new String[]{"AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            LorvevelAncUserTriggerSettings result = userTrigger(changed(l -> device().startAncUserTrigger(new LorvevelAncUserTriggerSettings(), l)));
            assertEquals(chip, 0, result.getStatus());
            assertNotNull(chip, headset.agent.anc.coef);
            assertNotNull(chip, headset.partner.anc.coef);

            LorvevelAncUserTriggerSettings update = new LorvevelAncUserTriggerSettings();
            byte[] coef = new byte[188];
            Arrays.fill(coef, (byte) 7);
            update.setLeftAncOffset(3);
            update.setLeftAncData(coef);
            update.setRightAncOffset(3);
            update.setRightAncData(coef);
            result = userTrigger(changed(l -> device().updateAncUserTriggerCoef(update, l)));
            assertEquals(chip, headset.agent.anc.userTriggerFilter, result.getFilter());
            assertEquals(chip, 7, headset.agent.anc.coef[headset.agent.anc.coef.length - 1]);
            assertEquals(chip, 7, headset.partner.anc.coef[headset.partner.anc.coef.length - 1]);

            result = userTrigger(changed(l -> device().restoreAncUserTriggerCoef(l)));
            assertEquals(chip, 1, result.getStatus());
            assertNull(chip, headset.agent.anc.coef);
            assertNull(chip, headset.partner.anc.coef);

            // The earbud leaves the trigger's first read (module 5) unanswered, so the stop comes
            // while the trigger runs.
            headset.handlers.remove(0x0901);
            GamingCallsTest.Heard start = new GamingCallsTest.Heard();
            device().startAncUserTrigger(new LorvevelAncUserTriggerSettings(), start);
            Sdk.waitUntil(() -> headset.unanswered.contains(0x0901));
            assertEquals(chip, true, changed(l -> device().stopAncUserTrigger(l)));
            Sdk.waitUntil(() -> !start.got.isEmpty());
            assertEquals(chip, 10, userTrigger(((LorvevelBaseMsg) start.got.get(0)[2]).getMsgContent()).getStatus());
        }
        for (String chip : new String[]{"AB1555", "AB1562"}) {
            Headset headset = connect(chip);
            notSupported(headset, l -> device().startAncUserTrigger(new LorvevelAncUserTriggerSettings(), l));
            notSupported(headset, l -> device().stopAncUserTrigger(l));
            notSupported(headset, l -> device().updateAncUserTriggerCoef(new LorvevelAncUserTriggerSettings(), l));
            notSupported(headset, l -> device().restoreAncUserTriggerCoef(l));
        }
    }

    /** Compensation on switches the earbud to the compensation filter, off to the default one. */
    @Test
    public void earCanalCompensationIsSetAndReadBackOnAb1568AndAb158x() throws Exception {
        for (String chip : new String[]{"AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            LorvevelEarCanalCompensationInfo on = new LorvevelEarCanalCompensationInfo();
            on.setEarCanalCompensationOnOff(1);
            changed(l -> device().setEarCanalCompensationStatus(on, l));
            assertEquals(chip, headset.agent.anc.userTriggerFilter, headset.agent.anc.filter);
            assertEquals(chip, 1, ((LorvevelEarCanalCompensationInfo) read(l -> device().getEarCanalCompensationStatus(l))).getEarCanalCompensationOnOff());

            LorvevelEarCanalCompensationInfo off = new LorvevelEarCanalCompensationInfo();
            changed(l -> device().setEarCanalCompensationStatus(off, l));
            assertEquals(chip, headset.agent.anc.defaultFilter, headset.agent.anc.filter);
            assertEquals(chip, 0, ((LorvevelEarCanalCompensationInfo) read(l -> device().getEarCanalCompensationStatus(l))).getEarCanalCompensationOnOff());
        }
        for (String chip : new String[]{"AB1555", "AB1562"}) {
            Headset headset = connect(chip);
            notSupported(headset, l -> device().getEarCanalCompensationStatus(l));
            notSupported(headset, l -> device().setEarCanalCompensationStatus(new LorvevelEarCanalCompensationInfo(), l));
        }
    }

    /**
     * Refusals and errors reach the caller: an earbud answering the ANC set with an error status
     * fails it; a stop with no trigger running and compensation asked for before any ear canal
     * test are cancelled or failed as written.
     */
    @Test
    public void errorsAndRefusalsReachTheCaller() throws Exception {
        Headset headset = connect("AB1568");
        headset.on(0x0E06, (bud, req) -> Headset.answer(req, new byte[]{1, req[7], req[8]}));
        Object[] answer = answer(l -> device().setAncSetting(settings(UI_ANC_FILTER.ANC3, 0.5), false, l));
        assertEquals(LorvevelStatusCode.STATUS_FAIL, answer[1]);

        answer = answer(l -> device().stopAncUserTrigger(l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer[1]);
        assertEquals("CANCEL: ANC user trigger isn't running.", ((LorvevelBaseMsg) answer[2]).getMsgContent());

        headset.agent.anc.compensationStatus = 0;
        LorvevelEarCanalCompensationInfo on = new LorvevelEarCanalCompensationInfo();
        on.setEarCanalCompensationOnOff(1);
        answer = answer(l -> device().setEarCanalCompensationStatus(on, l));
        assertEquals(LorvevelStatusCode.STATUS_FAIL, answer[1]);
        assertEquals("Please do ear canal testing first.", ((LorvevelBaseMsg) answer[2]).getMsgContent());
    }
}
