package fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import headset.FotaAnswers;
import headset.Headset;
import headset.Sdk;
import link.SppLink;
import lorvevel.LorvevelLinker;
import model.FotaError;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** fota.FotaManager, the partition-table engine, against the headset stand-in over SPP, called as FotaControlImpl calls it. */
@RunWith(RobolectricTestRunner.class)
public class FotaManagerTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private Headset headset;
    private FotaManager engine;

    private void start(boolean commitWhenDone) throws Exception {
        headset = new Headset("00:11:22:33:44:66");
        headset.agent.chipName = "AB1562";
        headset.partner.chipName = "AB1562";
        new FotaAnswers(headset);
        Sdk.pair(headset);
        File bin = Sdk.firmware();
        engine = new FotaManager(headset.address, new LorvevelLinker(RuntimeEnvironment.getApplication()), new SppLink(headset.address));
        engine.registerCallback("test", new FotaExListener() {
            public void onError(int stage, int error) { events.add(FotaError.values()[error]); }
            public void onTransferStarted() {
                events.add("ready");
                if (commitWhenDone) new Handler(Looper.getMainLooper()).postDelayed(() -> engine.startCommitProcess(40), 1000);
            }
            public void onRebooted() { events.add("succeed"); }
            public void onCompleted() {}
            public void onProgress(int side, int p) { progress.add(p); }
            public void onBusyChanged(boolean busy) {}
        });
        if (!commitWhenDone) Sdk.stallWritesOnceProgressing(headset, progress);
        engine.setBinFilePath(bin.getPath(), null);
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
        Sdk.assertRisesTo100("fota.FotaManager", progress);
        assertEquals("2.0.0", headset.agent.version);
        // Every block reported erased: the erase is skipped.
        assertFalse(headset.received.contains(0x0404));
    }

    @Test
    public void cancelDuringTheWriteEndsInUserCancelled() throws Exception {
        start(false);
        Sdk.waitUntil(() -> !progress.isEmpty());
        engine.cancelFota();
        waitFor(FotaError.USER_CANCELLED);
        assertEquals(List.of(FotaError.USER_CANCELLED), events);
        assertTrue(headset.received.contains(0x1C03));
    }
}
