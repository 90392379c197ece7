package app.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import app.role.Role;
import headset.FotaAnswers;
import headset.Headset;
import link.SppLink;
import lorvevel.LorvevelLinker;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** E1, the single-link engine, against the headset stand-in over SPP. */
@RunWith(RobolectricTestRunner.class)
public class FotaManagerTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private Headset headset;
    private FotaManager engine;
    private boolean cancelOnProgress;

    private void start(boolean commitWhenDone, Runnable setUp) throws Exception {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        headset = new Headset("00:11:22:33:44:55");
        new FotaAnswers(headset);
        // The link comes back once the headset's A2DP is up again.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset.device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        byte[] image = new byte[3 * 4096 + 100];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        File bin = File.createTempFile("firmware", ".bin");
        Files.write(bin.toPath(), image);
        engine = new FotaManager(new LorvevelLinker(RuntimeEnvironment.getApplication()), new SppLink(headset.address));
        engine.addListener(new FotaListener() {
            public void onRhoCompleted() {}
            public void onTransferStarted() {}
            public void onTransferCompleted() {
                events.add("ready");
                if (commitWhenDone) new Handler(Looper.getMainLooper()).postDelayed(() -> engine.startCommit(40), 1000);
            }
            public void onDeviceRebooted() { events.add("succeed"); }
            public void onCompleted() {}
            public void onFailed(FotaStatus2 error) { events.add(error); }
            public void onProgressChanged(int p, Role role) {
                progress.add(p);
                if (cancelOnProgress && progress.size() == 1) engine.cancel();
            }
            public void onRhoNotification() {}
        });
        setUp.run();
        engine.setBinaryPath(bin.getPath());
        engine.startFota(40, false, false, false, 512);
    }

    private void waitFor(Object event) {
        long end = System.currentTimeMillis() + 40000;
        while (!events.contains(event) && System.currentTimeMillis() < end) idle();
    }

    /** Lets the main looper's clock follow the real one, which the engine's timers use. */
    private static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        try { Thread.sleep(20); } catch (InterruptedException ignored) { }
    }

    @Test
    public void singleUpdateRunsToTheNewFirmware() throws Exception {
        start(true, () -> { });
        waitFor("succeed");
        assertEquals(List.of("ready", "succeed"), events);
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("2.0.0", headset.agent.version);
        // Every block reported erased: no compare and no erase goes out.
        assertFalse(headset.received.contains(0x0431));
        assertFalse(headset.received.contains(0x0404));
    }

    @Test
    public void blocksNotErasedAreErasedOneByOne() throws Exception {
        start(false, () -> headset.agent.erased = false);
        waitFor("ready");
        assertEquals(List.of("ready"), events);
        assertEquals(4, headset.received.stream().filter(id -> id == 0x0404).count());
    }

    @Test
    public void deviceWaitingForCommitSkipsTheTransfer() throws Exception {
        start(false, () -> headset.agent.fotaState = 0x0211);
        waitFor("ready");
        assertEquals(List.of("ready"), events);
        assertFalse(headset.received.contains(0x0402));
    }

    @Test
    public void cancelDuringTheWriteEndsInUserCanceled() throws Exception {
        // The user cancels at the first progress report, while blocks are still to be written.
        start(false, () -> cancelOnProgress = true);
        waitFor(FotaStatus2.USER_CANCELED);
        assertEquals(List.of(FotaStatus2.USER_CANCELED), events);
        assertTrue(headset.received.contains(0x1C03));
    }
}
