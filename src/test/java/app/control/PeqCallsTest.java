package app.control;

import static app.control.GamingCallsTest.answer;
import static app.control.GamingCallsTest.connect;
import static app.control.GamingCallsTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import headset.Earbud;
import headset.Headset;
import headset.Sdk;

import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import lorvevel.peq.PeqManager;
import lorvevel.peq.model.EqPoint;
import lorvevel.peq.model.PeqBandSet;
import lorvevel.peq.model.UiExtData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PEQControl's replace and reset (control.PeqController, lorvevel.peq.PeqManager) against the
 * headset stand-in, which keeps the EQ groups in its NV keys: the path data (one record per group,
 * peqIdBaseA), the default path data (peqIdBaseB) and the band set and UI ext data of each custom
 * slot; the running group is module 0.
 */
@RunWith(RobolectricTestRunner.class)
public class PeqCallsTest {
    /** Path data of two presets (records 0xF231, 0xF232) and a third group. */
    private static byte[] path(int third) {
        return new byte[]{3, 0, 1, 0, 0, 0, 0x31, (byte) 0xF2, 1, 0, 0, 0, 0x32, (byte) 0xF2, 1, 0, 0, 0, (byte) third, (byte) (third >> 8)};
    }

    /** Groups: presets 1 and 2 and custom EQ 101 (slot 0, at group 3); the default has preset 3 there. */
    private static Headset connectWithEqGroups(String chip) throws Exception {
        Headset headset = connect(chip);
        // Getting the control sets the chip's NV ids.
        peq();
        UiExtData ext = new UiExtData();
        ext.setCategoryId(101);
        ext.setIndex(3);
        ext.setSampleRate(0x18);
        ext.setBandCount((short) 1);
        for (Earbud bud : new Earbud[]{headset.agent, headset.partner}) {
            bud.nv.put(PeqManager.peqIdBaseA, path(custom()));
            bud.nv.put(PeqManager.peqIdBaseB, path(0xF233));
            bud.nv.put(PeqManager.peqRecordBase + 12, new PeqBandSet(new EqPoint[]{new EqPoint((byte) 2, 1000, 1000, 6, (byte) 1)}).toBytes());
            bud.nv.put(PeqManager.peqRecordBase + 20, ext.toBytes());
        }
        return headset;
    }

    private static PEQControl peq() {
        return SdkManager.getInstance().getPeqControl();
    }

    /** The record id of custom slot 0 on the connected chip. */
    private static int custom() {
        return PeqManager.peqRecordBase + PeqManager.peqRecordOffset;
    }

    private static void replaceThenReset(String chip) throws Exception {
        Headset headset = connectWithEqGroups(chip);
        read(l -> peq().getAllEQSettings(l));

        // Custom EQ 101 takes the place of preset 1: group 1 is now its record, and it runs.
        Object[] replaced = answer(l -> peq().replaceEQSetting(101, 1, l));
        assertEquals(chip, "changed", replaced[0]);
        assertEquals(chip, LorvevelStatusCode.STATUS_SUCCESS, replaced[1]);
        assertEquals(chip, LorvevelMessageID.REPLACE_EQ_STATUS, ((LorvevelBaseMsg) replaced[2]).getMsgID());
        byte[] moved = {2, 0, 1, 0, 0, 0, (byte) custom(), (byte) (custom() >> 8), 1, 0, 0, 0, 0x32, (byte) 0xF2};
        assertArrayEquals(chip, moved, headset.agent.nv.get(PeqManager.peqIdBaseA));
        assertArrayEquals(chip, moved, headset.partner.nv.get(PeqManager.peqIdBaseA));
        assertEquals(chip, 1, headset.agent.module(0)[0]);
        assertEquals(chip, 1, headset.agent.nv.get(PeqManager.peqRecordBase + 20)[4]);

        // Group 1 goes back to its default record, preset 1.
        Object[] reset = answer(l -> peq().resetEQSetting(1, l));
        assertEquals(chip, "changed", reset[0]);
        assertEquals(chip, LorvevelStatusCode.STATUS_SUCCESS, reset[1]);
        assertEquals(chip, LorvevelMessageID.RESET_EQ_STATUS, ((LorvevelBaseMsg) reset[2]).getMsgID());
        assertArrayEquals(chip, new byte[]{2, 0, 1, 0, 0, 0, 0x31, (byte) 0xF2, 1, 0, 0, 0, 0x32, (byte) 0xF2},
                headset.agent.nv.get(PeqManager.peqIdBaseA));
        assertEquals(chip, 1, headset.agent.module(0)[0]);
    }

    /** The PEQ control is one for all chips; AB158x keeps the EQ under other NV ids. */
    @Test
    public void replaceAndResetRewriteTheEqGroupsOnEveryChip() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            replaceThenReset(chip);
        }
        GamingCallsTest.Heard global = new GamingCallsTest.Heard();
        peq().registerGlobalListener(global);
        Object[] caller = answer(l -> peq().resetEQSetting(2, l));
        Sdk.waitUntil(() -> !global.got.isEmpty());
        assertEquals("changed", global.got.get(0)[0]);
        assertSame(caller[2], global.got.get(0)[2]);
    }

    /** A category no group holds is cancelled before anything is sent. */
    @Test
    public void replacingACategoryNoGroupHoldsIsCancelled() throws Exception {
        Headset headset = connectWithEqGroups("AB1568");
        read(l -> peq().getAllEQSettings(l));
        int sent = headset.received.size();
        Object[] answer = answer(l -> peq().replaceEQSetting(104, 1, l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer[1]);
        assertEquals(sent, headset.received.size());
    }

    /** A saved custom EQ chosen without its payload before getAllEQSettings has listed the groups is cancelled. */
    @Test
    public void choosingASavedCustomEqBeforeAllSettingsAreReadIsCancelled() throws Exception {
        connectWithEqGroups("AB1568");
        read(l -> peq().getRunningEQSetting(l));
        Object[] answer = answer(l -> peq().setEQSetting(101, null, false, l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer[1]);
    }
}
