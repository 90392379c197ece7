package mmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import headset.Headset;
import headset.SettingsAnswers;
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
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {
    static final String ADDR = "00:11:22:33:44:55";

    /** Set then get of the game chat mix ratio: the get reads back what the set wrote. */
    @Test
    public void queuedSetAndGetReportTheRatio() throws Exception {
        Headset headset = new Headset(ADDR);
        new SettingsAnswers(headset);
        MmiManager manager = new MmiManager(ADDR, open(headset), new SppLink(ADDR));
        List<String> calls = new CopyOnWriteArrayList<>();
        manager.addListener("test", (MmiListener) Proxy.newProxyInstance(MmiListener.class.getClassLoader(),
                new Class<?>[]{MmiListener.class}, (p, m, args) -> calls.add(m.getName() + Arrays.toString(args))));

        manager.enqueueIntStage(42);
        manager.enqueueConnectStage();
        waitFor(() -> calls.size() == 4);

        assertEquals(List.of("onGameChatMixRatio[42]", "OnRespSuccess[MmiStageSetGameChatMixRatio]",
                "onGameChatMixRatio[42]", "OnRespSuccess[MmiStageGetGameChatMixRatio]"), calls);
        assertArrayEquals(new byte[]{42}, headset.agent.module(SettingsAnswers.APP | 0x0B));
    }

    public static BtLinkSession open(Headset headset) throws Exception {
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

    /** Runs the paused main looper until the condition holds, for at most 5 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
