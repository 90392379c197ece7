package app.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import headset.Headset;
import headset.MmiAnswers;
import host.BtLinkSession;
import host.HostStateListener;
import link.SppLink;
import lorvevel.LorvevelLinker;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Manager A and its stage engine against the headset stand-in over SPP. */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {
    static final String ADDR = "00:11:22:33:44:55";

    Headset headset;
    MmiManager manager;
    /** Every listener call, as "name arg arg ...". */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        headset = new Headset(ADDR);
        new MmiAnswers(headset);
        List<String> states = new CopyOnWriteArrayList<>();
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", (HostStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HostStateListener.class}, (p, m, a) -> states.add(m.getName())));
        SppLink link = new SppLink(ADDR);
        BtLinkSession session = new LorvevelLinker(RuntimeEnvironment.getApplication()).connectSpp(link, listeners);
        waitFor(() -> states.contains("onHostConnected"));
        session.init();
        waitFor(() -> states.contains("onHostInitialized"));
        manager = new MmiManager(ADDR, session, link);
        manager.setStopOnFail(true);
        manager.forwardListenerResult("test", (MmiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MmiListener.class}, (p, m, a) -> {
                    StringBuilder call = new StringBuilder(m.getName());
                    for (Object arg : a == null ? new Object[0] : a) call.append(' ').append(arg);
                    heard.add(call.toString());
                    return null;
                }));
    }

    @After
    public void tearDown() {
        MmiManager.defaultTimeoutMs = 2000;
    }

    @Test
    public void setThenGetReachTheListener() throws Exception {
        manager.queueByteStages((byte) 3, false);
        manager.queueAltFlaggedStages(true, false);
        waitFor(() -> heard.contains("onGetVaIndex 0 true 3"));
        assertEquals(List.of("onSetVaIndex 0 true", "OnRespSuccess SetVaIndexStage", "onReloadNv 0 true",
                "OnRespSuccess MmiStageReloadNv", "onGetVaIndex 0 true 3", "OnRespSuccess GetVaIndexStage"), heard);
        assertArrayEquals(new byte[]{3}, headset.agent.nv.get(0xF2EA));
    }

    @Test
    public void replyIsMatchedByIdAndType() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A failing indication with the same id, then one with another id, then the response.
        headset.on(0x2C01, (bud, req) -> {
            requests.incrementAndGet();
            return Headset.concat(Headset.concat(Headset.frame(0x05, 0x5D, 0x2C01, new byte[]{1}),
                    Headset.frame(0x05, 0x5B, 0x2C02, new byte[]{1})), Headset.answer(req, new byte[]{0}));
        });
        manager.queueTripleStage((byte) 1, (byte) 0, (byte) 1);
        waitFor(() -> heard.contains("OnRespSuccess FindMeCommand"));
        assertEquals(1, requests.get());
    }

    @Test
    public void relayReplyIsUnwrapped() throws Exception {
        headset.partner.nv.put(0xF2EA, new byte[]{7});
        manager.queueRestartStage();
        manager.queueAltFlaggedStages(false, true);
        waitFor(() -> heard.contains("onGetVaIndex 1 true 7"));
    }

    @Test
    public void timedOutStageIsSentAgain() throws Exception {
        MmiManager.defaultTimeoutMs = 300;
        manager.setRspTimeoutMs(300);
        AtomicInteger requests = new AtomicInteger();
        headset.on(0x2C01, (bud, req) -> requests.incrementAndGet() == 1 ? null : Headset.answer(req, new byte[]{0}));
        manager.queueTripleStage((byte) 1, (byte) 0, (byte) 1);
        waitFor(() -> heard.contains("OnRespSuccess FindMeCommand"));
        assertEquals(2, requests.get());
        assertFalse(heard.contains("onResponseTimeout"));
    }

    @Test
    public void failedStageIsRetriedThenStopsTheQueue() throws Exception {
        List<Integer> sent = new CopyOnWriteArrayList<>();
        headset.on(0x0A01, (bud, req) -> {
            sent.add(0x0A01);
            return Headset.answer(req, new byte[]{1});
        });
        headset.on(0x0A09, (bud, req) -> {
            sent.add(0x0A09);
            return Headset.answer(req, new byte[]{0});
        });
        manager.queueFlaggedStatusStages(true, false);
        waitFor(() -> heard.contains("onStopped MmiStageSetKeyMap"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The first try and two retries of the key-map write; the peer write and reload never go.
        assertEquals(Arrays.asList(0x0A01, 0x0A01, 0x0A01), sent);
        assertTrue(manager.stageQueue.isEmpty());
    }

    /** Runs the paused main looper until the condition holds, for at most 5 s. */
    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
