package app.control;

import static app.control.GamingCallsTest.answer;
import static app.control.GamingCallsTest.changed;
import static app.control.GamingCallsTest.connect;
import static app.control.GamingCallsTest.device;
import static app.control.GamingCallsTest.notSupported;
import static app.control.GamingCallsTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import headset.Headset;
import headset.Sdk;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The controls on the buds (gestures, touch, find my buds, auto play/pause, auto power-off, smart
 * switch, multi-AI), from the device control through SdkManager's queue, the settings managers and
 * their stages to the headset stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
public class BudControlsTest {
    /** The action of a gesture in a gesture list; -1 when the list lacks it. */
    @SuppressWarnings("unchecked")
    private static int action(Object gestures, int gestureId) {
        for (LorvevelGestureSettings gesture : (List<LorvevelGestureSettings>) gestures) {
            if (gesture.getGestureId() == gestureId) {
                return gesture.getActionId();
            }
        }
        return -1;
    }

    /**
     * The key map goes to both earbuds and reads back from them (app.listener.MmiManager, or
     * lorvevel.mmi.MmiStageManager on AB158x).
     */
    @Test
    public void gesturesAreSetReadBackAndResetOnEveryChip() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            connect(chip);
            assertEquals(chip, 3, action(changed(l -> device().setGestureStatus(List.of(new LorvevelGestureSettings(1, 3)), l)), 1));
            List<?> one = (List<?>) read(l -> device().getGestureStatus(1, l));
            assertEquals(chip, 1, one.size());
            assertEquals(chip, 3, action(one, 1));
            changed(l -> device().resetGestureStatus(0xFF, l));
            assertNotEquals(chip, 3, action(read(l -> device().getGestureStatus(0xFF, l)), 1));
        }
    }

    /** Action 164 on gesture 1, written as one entry under the gesture's own key, reads back as 164. */
    @Test
    public void gestureAction164ReadsBack() throws Exception {
        connect("AB1568");
        assertEquals(164, action(changed(l -> device().setGestureStatus(List.of(new LorvevelGestureSettings(1, 164)), l)), 1));
        assertEquals(164, action(read(l -> device().getGestureStatus(1, l)), 1));
    }

    @Test
    public void touchAndAutoPowerOffAreSetAndReadBackOnAb1568AndAb158x() throws Exception {
        for (String chip : new String[]{"AB1568", "AB1585"}) {
            connect(chip);
            assertEquals(chip, 1, changed(l -> device().setTouchStatus(1, l)));
            assertEquals(chip, 1, read(l -> device().getTouchStatus(l)));
            assertEquals(chip, 10, changed(l -> device().setAutoPowerOffStatus(10, l)));
            assertEquals(chip, 10, read(l -> device().getAutoPowerOffStatus(l)));
        }
        for (String chip : new String[]{"AB1555", "AB1562"}) {
            Headset headset = connect(chip);
            notSupported(headset, l -> device().setTouchStatus(1, l));
            notSupported(headset, l -> device().getTouchStatus(l));
            notSupported(headset, l -> device().setAutoPowerOffStatus(10, l));
            notSupported(headset, l -> device().getAutoPowerOffStatus(l));
        }
    }

    /** The earbud is asked to ring; the get answers from what the control kept of the set. */
    @Test
    public void findMyBudsReachesTheEarbudAndReadsBack() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            // Channel 0 (both) is 2 on the wire, behavior 2 sets the first flag only.
            changed(l -> device().setFindMyBuds(0, 2, l));
            assertArrayEquals(chip, new byte[]{1, 0, 2}, headset.agent.findMe);
            LorvevelMyBudsInfo info = (LorvevelMyBudsInfo) read(l -> device().getFindMyBuds(l));
            assertEquals(chip, 0, info.getTargetDeviceChannel());
            assertEquals(chip, 2, info.getBehavior());
        }
    }

    @Test
    public void autoPlayPauseAndSmartSwitchAreSetAndReadBackOnEveryChip() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            connect(chip);
            assertEquals(chip, true, changed(l -> device().setAutoPlayPauseStatus(true, l)));
            assertEquals(chip, true, read(l -> device().getAutoPlayPauseStatus(l)));
            // 2 is on, 1 off.
            assertEquals(chip, 2, changed(l -> device().setSmartSwitchStatus(2, l)));
            assertEquals(chip, 2, read(l -> device().getSmartSwitchStatus(l)));
        }
        // The global listener hears what the caller hears.
        GamingCallsTest.Heard global = new GamingCallsTest.Heard();
        device().registerGlobalListener(global);
        Object[] caller = answer(l -> device().getSmartSwitchStatus(l));
        Sdk.waitUntil(() -> !global.got.isEmpty());
        assertEquals("read", global.got.get(0)[0]);
        assertSame(caller[2], global.got.get(0)[2]);
        assertEquals(LorvevelMessageID.SMART_SWITCH_STATUS, ((LorvevelBaseMsg) caller[2]).getMsgID());
    }

    /** The assistant index is written to both earbuds. */
    @Test
    public void multiAiIsSetAndReadBack() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562", "AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            assertEquals(chip, 1, changed(l -> device().setMultiAIStatus(1, l)));
            assertArrayEquals(chip, new byte[]{1}, headset.partner.nv.get(0xF2EA));
            assertEquals(chip, 1, read(l -> device().getMultiAIStatus(l)));
        }
    }

    /**
     * Requests the control refuses before sending anything: a gesture AB155x lacks, and, without a
     * partner, a gesture of the partner's side (the agent is the right earbud, so odd ids).
     */
    @Test
    public void gesturesTheEarbudsCannotTakeAreCancelled() throws Exception {
        Headset headset = connect("AB1555");
        int sent = headset.received.size();
        Object[] answer = answer(l -> device().setGestureStatus(List.of(new LorvevelGestureSettings(9, 3)), l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer[1]);
        assertEquals(sent, headset.received.size());

        headset = connect("AB1568");
        // The destinations the agent lists hold no partner (type 5).
        headset.on(0x0D00, (bud, req) -> Headset.answer(req, new byte[]{0, 0}));
        assertEquals(false, read(l -> device().getTwsConnectStatus(l)));
        // The status read ends with the destinations query; the count starts once it is answered.
        Sdk.waitUntil(() -> ((Ab1568DeviceControl) device()).getLorvevelMmiMgr().currentStage == null);
        sent = headset.received.size();
        answer = answer(l -> device().setGestureStatus(List.of(new LorvevelGestureSettings(1, 3)), l));
        assertEquals(LorvevelStatusCode.STATUS_CANCEL, answer[1]);
        assertEquals(sent, headset.received.size());
    }

    /**
     * An earbud that answers a set with an error status: the caller hears a failure once the
     * retries are spent; a refused game-mode key reports the switch as it was.
     */
    @Test
    public void anErrorStatusFromTheEarbudReachesTheCaller() throws Exception {
        Headset headset = connect("AB1568");
        headset.on(0x2C82, (bud, req) -> Headset.answer(req, new byte[]{1, req[6], req[7]}));
        headset.on(0x2C01, (bud, req) -> Headset.answer(req, new byte[]{1}));
        headset.on(0x1101, (bud, req) -> Headset.answer(req, new byte[]{1}));
        Object[] answer = answer(l -> device().setTouchStatus(1, l));
        assertEquals(LorvevelStatusCode.STATUS_FAIL, answer[1]);
        assertEquals(LorvevelMessageID.TOUCH_STATUS, ((LorvevelBaseMsg) answer[2]).getMsgID());
        answer = answer(l -> device().setFindMyBuds(0, 2, l));
        assertEquals(LorvevelStatusCode.STATUS_FAIL, answer[1]);
        assertEquals(LorvevelMessageID.FIND_ME_STATUS, ((LorvevelBaseMsg) answer[2]).getMsgID());
        assertEquals(1, changed(l -> device().setSmartSwitchStatus(2, l)));
    }
}
