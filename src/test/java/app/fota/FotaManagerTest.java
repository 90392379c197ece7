package app.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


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

/** app.fota.FotaManager, the single-link engine, against the headset stand-in over SPP. */
@RunWith(RobolectricTestRunner.class)
public class FotaManagerTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private Headset headset;
    private FotaManager engine;
    private boolean cancelOnProgress;

    private void start(boolean commitWhenDone, Runnable setUp) throws Exception {
        headset = new Headset("00:11:22:33:44:55");
        new FotaAnswers(headset);
        Sdk.pair(headset);
        File bin = Sdk.firmware();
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
        Sdk.waitUntil(() -> events.contains(event));
    }

    @Test
    public void singleUpdateRunsToTheNewFirmware() throws Exception {
        start(true, () -> { });
        waitFor("succeed");
        assertEquals(List.of("ready", "succeed"), events);
        Sdk.assertRisesTo100("app.fota.FotaManager", progress);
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
