package lorvevel.anc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import headset.AncAnswers;
import headset.Headset;
import host.BtLinkSession;
import host.HostStateListener;
import link.SppLink;
import lorvevel.LorvevelLinker;
import lorvevel.data.AncEventData;
import lorvevel.data.AncStatus;
import protocol.packet.RequestPacket;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AncManagerTest {
    static final String ADDR = "00:11:22:33:44:55";
    static final List<String> PROGRESS = List.of("Recording...", "Receiving data...", "Calculating ANC coefficient...",
            "Updating ANC coefficient...");

    Headset headset;
    BtLinkSession session;
    AncManager manager;
    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<String> progress = new CopyOnWriteArrayList<>();
    final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        headset = new Headset(ADDR);
        new AncAnswers(headset);
        session = open(headset);
        manager = new AncManager(ADDR, session, new SppLink(ADDR));
        manager.setStopOnFail(true);
        manager.addStageListener("test", (AncListener) Proxy.newProxyInstance(AncListener.class.getClassLoader(),
                new Class<?>[]{AncListener.class}, (p, m, args) -> {
                    Object last = args == null ? null : args[args.length - 1];
                    if (m.getName().equals("onMessage")) {
                        progress.add((String) last);
                    } else if (last instanceof AncStatus || last instanceof AncEventData) {
                        results.add(last);
                    } else {
                        calls.add(m.getName() + Arrays.toString(args));
                    }
                    return null;
                }));
    }

    /** A full adaptive ANC set, then a get: the get reads back what the set wrote. */
    @Test
    public void setThenGetFullAdaptiveAncStatus() throws Exception {
        manager.queueSendRawCommand((byte) 1, (byte) 10, (byte) 2, (byte) 1, (byte) 3, (byte) 4, (byte) 0, (byte) 5);
        manager.queueReadStateStage();
        waitFor(() -> results.size() == 2 && calls.size() == 2);

        AncStatus read = (AncStatus) results.get(1);
        assertArrayEquals(new byte[]{10, 1, 3, 4, 5}, new byte[]{read.getMode(), read.getPowerSavingMode(),
                read.getActiveRate(), read.getPassiveRate(), read.getCoefUpdateTime()});
        assertEquals(List.of("OnRespSuccess[AncStageSetFullAdaptiveAncStatus]", "OnRespSuccess[AncStageGetFullAdaptiveAncStatus]"), calls);
        // No stage is current: completing one by name changes nothing (and used to throw).
        manager.completeStage("AncStageGetFullAdaptiveAncStatus");
    }

    /** The adaptive-EQ index of the agent, then of the partner through the relay. */
    @Test
    public void adaptiveEqIndexOfBothEarbuds() throws Exception {
        headset.agent.modules.put(0x15, new byte[]{2});
        headset.partner.modules.put(0x15, new byte[]{3});
        session.sendData(new RequestPacket().getBytes());
        waitFor(() -> manager.getPartnerInfo() != null);

        manager.queuePrepareStage(true);
        waitFor(() -> calls.size() == 4);

        assertEquals(List.of("onAdaptiveEqIndex[AGENT, 2]", "OnRespSuccess[AdvancedStageGetAdaptiveEqIndex]",
                "onAdaptiveEqIndex[PARTNER, 3]", "OnRespSuccess[AdvancedStageGetAdaptiveEqIndexRelay]"), calls);
    }

    /** The user-trigger flow records, pulls the data, calculates, updates the coefficients and turns ANC on. */
    @Test
    public void userTriggerFlowRunsToItsEnd() throws Exception {
        manager.queueSetTwoFlags(false, true);
        waitFor(() -> results.size() == 1);

        AncEventData result = (AncEventData) results.get(0);
        assertEquals(0, result.getStatus());
        assertEquals(9, result.getFilter());
        assertEquals(PROGRESS, progress);
        assertEquals(192, headset.agent.anc.coef.length);
        assertEquals(9, headset.agent.anc.filter);
    }

    /** A Pz FIR status of 2 skips the calculation and writes the default coefficients: code 1. */
    @Test
    public void badPzSkipsTheCalculation() throws Exception {
        headset.agent.anc.pz = new byte[]{3, 4, 0, 1, 2, 3, 4, 4, 2, 0, 2, 0};
        manager.queueSetTwoFlags(false, true);
        waitFor(() -> results.size() == 1);

        assertEquals(1, ((AncEventData) results.get(0)).getStatus());
        assertEquals(List.of(PROGRESS.get(0), PROGRESS.get(1), PROGRESS.get(3)), progress);
    }

    /** Stopped by the user while recording: the flow still finishes on the device, with code 10. */
    @Test
    public void userStopEndsTheFlow() throws Exception {
        Headset.CommandHandler record = headset.handlers.get(0x0E16);
        // A recording only starts (the first 18 bytes are the "started" answer) and never ends.
        headset.on(0x0E16, (bud, req) -> req[9] == 0 ? Arrays.copyOf(record.answer(bud, req), 18) : record.answer(bud, req));
        manager.queueSetTwoFlags(false, true);
        waitFor(() -> progress.size() == 1);

        assertTrue(manager.handleUserTrigger());
        waitFor(() -> results.size() == 1);
        assertEquals(10, ((AncEventData) results.get(0)).getStatus());
    }

    static BtLinkSession open(Headset headset) throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            public void onHostConnected() { events.add("connected"); }
            public void onHostDisconnected() { }
            public void onHostError(int error) { }
            public void onHostInitialized() { events.add("initialized"); }
            public void onHostWaitingConnectable() { }
        });
        BtLinkSession session = new LorvevelLinker(RuntimeEnvironment.getApplication()).connectSpp(new SppLink(headset.address), listeners);
        waitFor(() -> events.contains("connected"));
        session.init();
        waitFor(() -> events.contains("initialized"));
        return session;
    }

    /** Runs the paused main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
