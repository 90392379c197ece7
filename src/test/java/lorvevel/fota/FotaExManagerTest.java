package lorvevel.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import fota2.FotaStatus2;
import headset.FotaAnswers;
import headset.Headset;
import headset.Sdk;
import headset.MmiAnswers;
import host.Connection;
import link.SppLink;
import lorvevel.LorvevelLinker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FotaExManager, the older command engine, against the headset stand-in over SPP, called as FotaController calls it. */
@RunWith(RobolectricTestRunner.class)
public class FotaExManagerTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private Headset headset;
    private FotaExManager engine;

    /** The controller is made once the device is connected, as SdkManager does. */
    private void start(boolean commitWhenDone) throws Exception {
        headset = new Headset("00:11:22:33:44:77");
        new FotaAnswers(headset);
        new MmiAnswers(headset);
        Sdk.pair(headset);
        File bin = Sdk.firmware();
        LorvevelLinker linker = new LorvevelLinker(RuntimeEnvironment.getApplication());
        Connection session = linker.connectSpp(new SppLink(headset.address), new HashMap<>());
        Sdk.waitUntil(session::isConnected);
        session.init();
        Sdk.waitUntil(session::isReady);
        engine = new FotaExManager(headset.address, linker, new SppLink(headset.address));
        engine.addFotaListener("test", new FotaExListener() {
            public void onAgentSide(boolean rightSide) {}
            public void onTransferCompleted() {
                events.add("ready");
                if (commitWhenDone) new Handler(Looper.getMainLooper()).postDelayed(() -> engine.startCommitProcess(40), 1000);
            }
            public void onBegin() { events.add("succeed"); }
            public void onFinished() {}
            public void onProgress(int role, int p) { progress.add(p); }
            public void onError(int stage, int error) { events.add(FotaStatus2.values()[error]); }
            public void onStage(int stage) {}
        });
        if (!commitWhenDone) Sdk.stallWritesOnceProgressing(headset, progress);
        engine.setFilePaths(bin.getPath(), bin.getPath());
        engine.startFota(new SppLink(headset.address), 40, false, false, true);
    }

    private void waitFor(Object event) {
        Sdk.waitUntil(() -> events.contains(event));
    }

    @Test
    public void singleUpdateRunsToTheNewFirmware() throws Exception {
        start(true);
        waitFor("succeed");
        assertEquals(List.of("ready", "succeed"), events);
        Sdk.assertRisesTo100("FotaExManager", progress);
        assertEquals("2.0.0", headset.agent.version);
    }

    @Test
    public void cancelDuringTheWriteEndsInUserCancelled() throws Exception {
        start(false);
        Sdk.waitUntil(() -> !progress.isEmpty());
        engine.cancelFota();
        waitFor(FotaStatus2.USER_CANCELLED);
        assertEquals(List.of(FotaStatus2.USER_CANCELLED), events);
        assertTrue(headset.received.contains(0x1C03));
    }
}
