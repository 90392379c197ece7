package lorvevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import headset.Headset;
import host.BtLinkSession;
import host.HostPacketListener;
import host.HostScheduler;
import host.HostStateListener;
import link.BleLink;
import link.SppLink;
import link.Transport;
import scheduler.CmdPriority;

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
public class LorvevelLinkerTest {
    static final String ADDR = "00:11:22:33:44:55";
    static final byte[] READ_CHIP_NAME = {0x05, 0x5A, 0x06, 0x00, 0x00, 0x0A, 0x02, 0x10, (byte) 0xE8, 0x03};
    static final byte[] READ_ROLE = {0x05, 0x5A, 0x02, 0x00, (byte) 0xC4, 0x0C};

    Headset headset;
    LorvevelLinker linker;
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<byte[]> frames = new CopyOnWriteArrayList<>();
    final HostStateListener states = new HostStateListener() {
        public void onHostConnected() { events.add("connected"); }
        public void onHostDisconnected() { events.add("disconnected"); }
        public void onHostError(int error) { events.add("error " + error); }
        public void onHostInitialized() { events.add("initialized"); }
        public void onHostWaitingConnectable() { events.add("waiting"); }
    };
    final HostPacketListener packets = new HostPacketListener() {
        public boolean onHostPacketReceived(byte[] packet) { return frames.add(packet); }
        public void onHostScheduleTimeout(HostScheduler.ScheduleEntry entry) { }
    };

    @Before
    public void setUp() throws Exception {
        headset = new Headset(ADDR);
        headset.agent.chipName = "AB1565";
        linker = new LorvevelLinker(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sppSessionAnswersClosesAndReopens() throws Exception {
        openAskCloseTwice(new SppLink(ADDR));
    }

    @Test
    public void bleSessionAnswersClosesAndReopens() throws Exception {
        openAskCloseTwice(new BleLink(ADDR));
    }

    @Test
    public void framesSplitOrMergedAcrossReadsArriveWhole() throws Exception {
        open(new BleLink(ADDR));
        byte[] a = Headset.answer(READ_ROLE, new byte[]{0, 0x40});
        byte[] b = Headset.frame(0x05, 0x5C, 0x2C82, new byte[]{6, 0, 0, 1, 2});
        byte[] ab = Headset.concat(a, b);
        headset.send(Arrays.copyOfRange(ab, 0, a.length + 3));
        headset.send(Arrays.copyOfRange(ab, a.length + 3, a.length + 7));
        headset.send(Arrays.copyOfRange(ab, a.length + 7, ab.length));
        waitFor(() -> frames.size() == 2);
        assertArrayEquals(a, frames.get(0));
        assertArrayEquals(b, frames.get(1));
    }

    @Test
    public void linkTheHeadsetDropsIsReported() throws Exception {
        open(new SppLink(ADDR));
        headset.drop();
        waitFor(() -> events.contains("disconnected"));
        events.clear();
        open(new BleLink(ADDR));
        headset.drop();
        waitFor(() -> events.contains("disconnected"));
    }

    /** The link drops while the session initializes: the drop's answer comes before the init's. */
    @Test
    public void linkDroppedWhileInitializingIsReported() throws Exception {
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", states);
        BtLinkSession session = linker.connectSpp(new SppLink(ADDR), listeners);
        waitFor(() -> events.contains("connected"));
        headset.drop();
        session.init();
        Thread.sleep(500);
        waitFor(() -> events.contains("disconnected"));
    }

    @Test
    public void schedulerWaitsForTheLockAndSendsHigherPriorityFirst() throws Exception {
        BtLinkSession session = open(new SppLink(ADDR));
        session.acquire("LorvevelFOTA");
        session.submit(entry(CmdPriority.Low, READ_CHIP_NAME));
        session.submit(entry(CmdPriority.High, READ_ROLE));
        Thread.sleep(50);
        assertTrue(frames.isEmpty());
        session.release("LorvevelFOTA");
        waitFor(() -> frames.size() == 2);
        assertArrayEquals(Headset.answer(READ_ROLE, new byte[]{0, 0x40}), frames.get(0));
        assertArrayEquals(chipNameAnswer("AB1565"), frames.get(1));
    }

    private void openAskCloseTwice(Transport link) throws Exception {
        for (int round = 0; round < 2; round++) {
            open(link);
            frames.clear();
            linker.getSession(ADDR).sendData(READ_CHIP_NAME);
            waitFor(() -> !frames.isEmpty());
            assertArrayEquals(chipNameAnswer("AB1565"), frames.get(0));
            assertTrue(linker.disconnect(ADDR));
            waitFor(() -> events.contains("disconnected"));
        }
    }

    private BtLinkSession open(Transport link) throws Exception {
        events.clear();
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", states);
        BtLinkSession session = link instanceof SppLink
                ? linker.connectSpp((SppLink) link, listeners) : linker.connectBle((BleLink) link, listeners);
        session.addHostPacketListener("test", packets);
        waitFor(() -> events.contains("connected"));
        session.init();
        waitFor(() -> events.contains("initialized"));
        return session;
    }

    private static byte[] chipNameAnswer(String name) {
        return Headset.answer(READ_CHIP_NAME, Headset.concat(new byte[]{(byte) name.length(), 0}, name.getBytes()));
    }

    private static HostScheduler.ScheduleEntry entry(CmdPriority priority, byte[] data) {
        return (HostScheduler.ScheduleEntry) Proxy.newProxyInstance(HostScheduler.class.getClassLoader(),
                new Class<?>[]{HostScheduler.ScheduleEntry.class}, (proxy, method, args) ->
                        method.getName().equals("getData") ? data : method.getName().equals("getPriority") ? priority
                                : method.getName().equals("equals") ? (Object) (proxy == args[0]) : "LorvevelMMI");
    }

    /** Runs the paused main looper until the condition holds, for at most 5 s. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
