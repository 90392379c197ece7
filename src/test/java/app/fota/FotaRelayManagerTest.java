package app.fota;

import static org.junit.Assert.assertEquals;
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

/** E3, the dual-chip engine, on a single target against the headset stand-in over SPP. */
@RunWith(RobolectricTestRunner.class)
public class FotaRelayManagerTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Test
    public void singleTargetUpdateRunsToTheNewFirmware() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        Headset headset = new Headset("00:11:22:33:44:66");
        new FotaAnswers(headset);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset.device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        File bin = File.createTempFile("firmware", ".bin");
        Files.write(bin.toPath(), new byte[5000]);
        FotaRelayManager engine = new FotaRelayManager(new LorvevelLinker(RuntimeEnvironment.getApplication()), new SppLink(headset.address));
        engine.addListener(new FotaListener() {
            public void onRhoCompleted() {}
            public void onTransferStarted() {}
            public void onTransferCompleted() {
                events.add("ready");
                new Handler(Looper.getMainLooper()).postDelayed(() -> engine.startCommitProcess(40), 1000);
            }
            public void onDeviceRebooted() { events.add("succeed"); }
            public void onCompleted() {}
            public void onFailed(FotaStatus2 error) { events.add(error); }
            public void onProgressChanged(int p, Role role) {}
            public void onRhoNotification() {}
        });
        engine.setFilePaths(bin.getPath(), null);
        engine.startFota(40, false, false, false, 512);
        long end = System.currentTimeMillis() + 40000;
        while (!events.contains("succeed") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(List.of("ready", "succeed"), events);
        assertEquals("2.0.0", headset.agent.version);
    }
}
