package app.fota;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import app.role.Role;
import headset.FotaAnswers;
import headset.Headset;
import headset.Sdk;
import link.SppLink;
import lorvevel.LorvevelLinker;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FotaRelayManager, the dual-chip engine, on a single target against the headset stand-in over SPP. */
@RunWith(RobolectricTestRunner.class)
public class FotaRelayManagerTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Test
    public void singleTargetUpdateRunsToTheNewFirmware() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:66");
        new FotaAnswers(headset);
        Sdk.pair(headset);
        File bin = Sdk.firmware();
        FotaRelayManager engine = new FotaRelayManager(new LorvevelLinker(RuntimeEnvironment.getApplication()), new SppLink(headset.address));
        engine.addListener(recorder(engine));
        engine.setFilePaths(bin.getPath(), null);
        engine.startFota(40, false, false, false, 512);
        Sdk.waitUntil(() -> events.contains("succeed"));
        assertEquals(List.of("ready", "succeed"), events);
        assertEquals("2.0.0", headset.agent.version);
    }

    @Test
    public void dualUpdateFromAnImageGoneBeforeTheStartFails() throws Exception {
        Headset headset = Headset.full("00:11:22:33:44:66");
        Sdk.pair(headset);
        File bin = Sdk.firmware();
        FotaRelayManager engine = new FotaRelayManager(new LorvevelLinker(RuntimeEnvironment.getApplication()), new SppLink(headset.address));
        engine.addListener(recorder(engine));
        engine.setFilePaths(bin.getPath(), null);
        bin.delete();
        engine.startFota(40, true, true, false, 512);
        Sdk.waitUntil(() -> !events.isEmpty());
        assertEquals(List.of(FotaStatus2.EXCEPTION), events);
    }

    /** Adds "ready", "succeed" and each failure to events; the commit starts 1 s after "ready". */
    private FotaListener recorder(FotaRelayManager engine) {
        return new FotaListener() {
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
        };
    }
}
