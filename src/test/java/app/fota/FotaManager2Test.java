package app.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import app.role.Role;
import fota.state.LeaFotaStateMachine;
import headset.Headset;
import headset.LeaFotaAnswers;
import headset.Sdk;
import host.HostStateListener;
import link.BleLink;
import lorvevel.LorvevelLinker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * FotaManager2, the LE-audio engine, with its state machine as FotaController2 runs it (both
 * earbuds): each earbud of the headset stand-in on a BLE link of its own, the agent's opened as
 * DeviceConnector opens it, the partner's by the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeaFotaAnswers.LeAudio.class)
public class FotaManager2Test {
    private static final String PARTNER = "00:11:22:33:44:56";
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final Map<Role, List<Integer>> progress = new ConcurrentHashMap<>();
    private Headset headset;
    private LeaFotaAnswers partnerLink;
    private FotaManager2 engine;
    private boolean cancelOnProgress;

    private void start() throws Exception {
        headset = Headset.full(Sdk.ADDRESS);
        partnerLink = new LeaFotaAnswers(headset, PARTNER);
        Sdk.pair(headset);
        File bin = Sdk.firmware();
        LorvevelLinker linker = new LorvevelLinker(RuntimeEnvironment.getApplication());
        // The agent's link up as DeviceConnector brings it up: initialized once connected.
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("connector", new HostStateListener() {
            public void onHostConnected() { linker.getSession(Sdk.ADDRESS).init(); }
            public void onHostDisconnected() {}
            public void onHostError(int error) {}
            public void onHostInitialized() {}
            public void onHostWaitingConnectable() {}
        });
        linker.connectBle(new BleLink(Sdk.ADDRESS), listeners);
        Sdk.waitUntil(() -> linker.getSession(Sdk.ADDRESS).isReady());
        engine = new FotaManager2(linker, new BleLink(Sdk.ADDRESS));
        engine.addCallback(new FotaListener() {
            public void onRhoCompleted() {}
            public void onTransferStarted() {}
            public void onTransferCompleted() {
                events.add("ready");
                new Handler(Looper.getMainLooper()).postDelayed(() -> engine.startCommit(40), 1000);
            }
            public void onDeviceRebooted() { events.add("succeed"); }
            public void onCompleted() {}
            public void onFailed(FotaStatus2 error) { events.add(error); }
            public void onProgressChanged(int p, Role role) {
                progress.computeIfAbsent(role, r -> new CopyOnWriteArrayList<>()).add(p);
                if (cancelOnProgress && progress.get(role).size() == 1) engine.cancel();
            }
            public void onRhoNotification() {}
        });
        LeaFotaStateMachine machine = new LeaFotaStateMachine("LorvevelLeaFotaStateMachine", engine);
        engine.setFilePath(bin.getPath());
        machine.configure(40, false, true, false, 512);
    }

    @Test
    public void bothEarbudsUpdateToTheNewFirmware() throws Exception {
        start();
        Sdk.waitUntil(() -> events.contains("succeed"));
        assertEquals(List.of("ready", "succeed"), events);
        // The agent's image over the agent's link, then the partner's over its own: each rises to 100.
        for (Role role : List.of(Role.AGENT, Role.PARTNER)) {
            List<Integer> p = progress.get(role);
            for (int i = 1; i < p.size(); i++) assertTrue(p.get(i) >= p.get(i - 1));
            assertEquals(100, (int) p.get(p.size() - 1));
        }
        assertTrue(partnerLink.received.contains(0x0402));
        assertEquals(headset.agent.newVersion, headset.agent.version);
        assertEquals(headset.partner.newVersion, headset.partner.version);
    }

    @Test
    public void cancelDuringTheWriteEndsInUserCanceled() throws Exception {
        cancelOnProgress = true;
        start();
        Sdk.waitUntil(() -> events.contains(FotaStatus2.USER_CANCELED));
        assertEquals(List.of(FotaStatus2.USER_CANCELED), events);
        assertTrue(headset.received.contains(0x1C03));
    }
}
