package com.lorvevel.libcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import headset.Headset;
import host.BtLinkSession;
import host.HostStateListener;
import link.SppLink;
import lorvevel.LorvevelLinker;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The common manager's reads against the headset stand-in over SPP. */
@RunWith(RobolectricTestRunner.class)
public class LorvevelCommonMgrTest {
    static final String ADDR = "00:11:22:33:44:55";

    @Test
    public void queuedReadsReachTheListenerInOrder() throws Exception {
        Headset headset = new Headset(ADDR);
        headset.agent.chipName = "AB1568";
        headset.agent.deviceTypeKey = LorvevelCommonMgr.DEVICE_TYPE_NV_KEY & 0xFFFF;
        headset.agent.deviceType = 2;
        List<String> heard = new CopyOnWriteArrayList<>();
        LorvevelCommonMgr manager = connect(heard);
        manager.readChipName();
        manager.getDeviceType();
        waitFor(() -> heard.size() == 4);
        assertEquals(List.of("onNotifyReadChipName true AB1568", "OnRespSuccess CommonStageReadChipName",
                "onNotifyReadDeviceType 0 2", "OnRespSuccess CommonStageGetDeviceType"), heard);
    }

    /** An NVDM version key that stays empty through the retries ends the read as failed. */
    @Test
    public void emptyNvdmVersionKeyEndsTheReadAsFailed() throws Exception {
        Headset headset = new Headset(ADDR);
        headset.agent.chipName = "AB1568";
        Headset.CommandHandler nvRead = headset.handlers.get(0x0A00);
        headset.on(0x0A00, (bud, req) -> Headset.u16(req, 6) == 0x1001
                ? Headset.answer(req, new byte[]{0, 0}) : nvRead.answer(bud, req));
        List<String> heard = new CopyOnWriteArrayList<>();
        LorvevelCommonMgr manager = connect(heard);
        manager.getNvdmVersion();
        waitFor(() -> heard.size() == 2);
        assertEquals(List.of("onNotifyReadNvdmVersion false 0", "OnRespSuccess CommonStageGetNvdmVersion"), heard);
    }

    /** Runs the paused main looper until the condition holds, for at most 5 s. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Connects over SPP and returns a manager whose listener calls are added to heard. */
    private LorvevelCommonMgr connect(List<String> heard) throws Exception {
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", (HostStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HostStateListener.class}, (p, m, a) -> heard.add(m.getName())));
        SppLink link = new SppLink(ADDR);
        BtLinkSession session = new LorvevelLinker(RuntimeEnvironment.getApplication()).connectSpp(link, listeners);
        waitFor(() -> heard.contains("onHostConnected"));
        session.init();
        waitFor(() -> heard.contains("onHostInitialized"));
        heard.clear();

        LorvevelCommonMgr manager = new LorvevelCommonMgr(ADDR, session, link);
        manager.setMgrStopWhenFail(true);
        manager.addListener("test", (LorvevelCommonListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LorvevelCommonListener.class}, (p, m, a) -> {
                    StringBuilder call = new StringBuilder(m.getName());
                    for (Object arg : a) call.append(' ').append(arg);
                    heard.add(call.toString());
                    return null;
                }));
        return manager;
    }
}
