package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import headset.Headset;
import headset.SettingsAnswers;
import headset.Sdk;

import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The gaming calls of the device controls (sidetone, game chat mix, game mic volume, advanced
 * pass-through), from the control through SdkManager's queue, mmi.MmiManager and its
 * app-common stages (0x2C82 set, 0x2C83 get) to the headset stand-in and back. The helpers here
 * serve the other tests of the SDK's calls too.
 */
@RunWith(RobolectricTestRunner.class)
public class GamingCallsTest {
    /** Records each answer: how it came (read or changed), its status and its message. */
    static class Heard implements LorvevelDeviceListener {
        final List<Object[]> got = new CopyOnWriteArrayList<>();

        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) { got.add(new Object[]{"read", status, msg}); }

        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) { got.add(new Object[]{"changed", status, msg}); }
    }

    static LorvevelDeviceControl device() {
        return SdkManager.getInstance().getDeviceControl();
    }

    /** The SDK connected to a headset of the given chip name (Sdk.connect). */
    static Headset connect(String chip) throws Exception {
        return Sdk.connect(chip);
    }

    /** Makes one call and waits for its one answer: {how, status, message}. */
    static Object[] answer(Consumer<Heard> call) {
        Heard heard = new Heard();
        call.accept(heard);
        Sdk.waitUntil(() -> !heard.got.isEmpty());
        assertEquals(1, heard.got.size());
        return heard.got.get(0);
    }

    /** The content of a read that succeeded. */
    static Object read(Consumer<Heard> call) {
        Object[] answer = answer(call);
        assertEquals("read", answer[0]);
        assertEquals(LorvevelStatusCode.STATUS_SUCCESS, answer[1]);
        return ((LorvevelBaseMsg) answer[2]).getMsgContent();
    }

    /** The content of a change that succeeded. */
    static Object changed(Consumer<Heard> call) {
        Object[] answer = answer(call);
        assertEquals("changed", answer[0]);
        assertEquals(LorvevelStatusCode.STATUS_SUCCESS, answer[1]);
        return ((LorvevelBaseMsg) answer[2]).getMsgContent();
    }

    /** A call written as "Not Support": it queues nothing, sends nothing and never answers. */
    static void notSupported(Headset headset, Consumer<Heard> call) {
        SdkManager sdk = SdkManager.getInstance();
        int sent = headset.received.size();
        Heard heard = new Heard();
        call.accept(heard);
        assertTrue(sdk.runningFlow == null && sdk.mFlowQueue.isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(heard.got.isEmpty());
        assertEquals(sent, headset.received.size());
    }

    private static void setAndReadBack(String chip) throws Exception {
        Headset headset = connect(chip);
        changed(l -> device().setSidetoneState(new LorvevelSidetoneInfo(true, (short) 300), l));
        LorvevelSidetoneInfo sidetone = (LorvevelSidetoneInfo) read(l -> device().getSidetoneState(l));
        assertTrue(chip, sidetone.isOn());
        assertEquals(chip, 300, sidetone.getLevel());
        assertEquals(chip, 7, changed(l -> device().setGameChatMixRatio(7, l)));
        assertEquals(chip, 7, read(l -> device().getGameChatMixRatio(l)));
        assertEquals(chip, 55, changed(l -> device().setGameMicVolume(55, l)));
        assertEquals(chip, 55, read(l -> device().getGameMicVolume(l)));
        assertEquals(chip, 1, changed(l -> device().setAdvancedPassthroughStatus(1, l)));
        assertEquals(chip, 1, read(l -> device().getAdvancedPassthroughStatus(l)));
        // App-common module 8 of the agent is the pass-through switch the get read back.
        assertEquals(chip, 1, headset.agent.module(SettingsAnswers.APP | 8)[0]);
    }

    @Test
    public void gamingSettingsAreSetAndReadBackOnAb1568AndAb158x() throws Exception {
        setAndReadBack("AB1568");
        setAndReadBack("AB1585");
        // The global listener hears what the caller hears.
        Heard global = new Heard();
        device().registerGlobalListener(global);
        Object[] caller = answer(l -> device().getGameMicVolume(l));
        Sdk.waitUntil(() -> !global.got.isEmpty());
        assertEquals("read", global.got.get(0)[0]);
        assertSame(caller[2], global.got.get(0)[2]);
        assertEquals(LorvevelMessageID.GAME_MIC_VOLUME, ((LorvevelBaseMsg) caller[2]).getMsgID());
    }

    @Test
    public void gamingCallsAreNotSupportedOnAb155xAndAb1562() throws Exception {
        for (String chip : new String[]{"AB1555", "AB1562"}) {
            Headset headset = connect(chip);
            notSupported(headset, l -> device().setSidetoneState(new LorvevelSidetoneInfo(true, (short) 1), l));
            notSupported(headset, l -> device().getSidetoneState(l));
            notSupported(headset, l -> device().setGameChatMixRatio(1, l));
            notSupported(headset, l -> device().getGameChatMixRatio(l));
            notSupported(headset, l -> device().setGameMicVolume(1, l));
            notSupported(headset, l -> device().getGameMicVolume(l));
            notSupported(headset, l -> device().setAdvancedPassthroughStatus(1, l));
            notSupported(headset, l -> device().getAdvancedPassthroughStatus(l));
        }
    }

    /**
     * Chat mix takes 0 to 20 and mic volume 0 to 100; other values are cancelled unsent, and the
     * queue goes on.
     */
    @Test
    public void outOfRangeGamingValuesAreCancelledBeforeAnythingIsSent() throws Exception {
        for (String chip : new String[]{"AB1568", "AB1585"}) {
            Headset headset = connect(chip);
            int sent = headset.received.size();
            Object[] ratio = answer(l -> device().setGameChatMixRatio(21, l));
            Object[] volume = answer(l -> device().setGameMicVolume(-1, l));
            assertEquals(LorvevelStatusCode.STATUS_CANCEL, ratio[1]);
            assertEquals("CANCEL: SetGameChatMixRatio: invalid value = 21.", ((LorvevelBaseMsg) ratio[2]).getMsgContent());
            assertEquals(LorvevelStatusCode.STATUS_CANCEL, volume[1]);
            assertEquals(sent, headset.received.size());
        }
    }

    /** A set the earbud answers with an error status is tried again, then fails to the caller. */
    @Test
    public void aSetTheEarbudRefusesReachesTheCallerAsAFailure() throws Exception {
        Headset headset = connect("AB1568");
        headset.on(0x2C82, (bud, req) -> Headset.answer(req, new byte[]{1, req[6], req[7]}));
        Object[] refused = answer(l -> device().setGameMicVolume(30, l));
        assertEquals(LorvevelStatusCode.STATUS_FAIL, refused[1]);
        assertEquals(LorvevelMessageID.GAME_MIC_VOLUME, ((LorvevelBaseMsg) refused[2]).getMsgID());
        assertFalse(headset.agent.modules.containsKey(SettingsAnswers.APP | 12));
    }
}
