package lorvevel.mmi;

import static mmi.MmiManagerTest.open;
import static mmi.MmiManagerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.role.Role;
import headset.Headset;
import headset.SettingsAnswers;
import link.SppLink;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmiStageManagerTest {
    /** Set then get of an NV key with its id: the get reads back what the set wrote. */
    @Test
    public void queuedSetAndGetReportTheNvKey() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:55");
        new SettingsAnswers(headset);
        MmiStageManager manager = new MmiStageManager("00:11:22:33:44:55", open(headset), new SppLink("00:11:22:33:44:55"));
        List<String> calls = new CopyOnWriteArrayList<>();
        manager.registerListener("test", (MmiListener) Proxy.newProxyInstance(MmiListener.class.getClassLoader(),
                new Class<?>[]{MmiListener.class}, (p, m, args) -> calls.add(m.getName() + Arrays.deepToString(args))));

        manager.enqueueShortPacket(Role.AGENT, (short) 0xF2E0, new byte[]{7, 8});
        manager.enqueueShortStage(Role.AGENT, (short) 0xF2E0);
        waitFor(() -> calls.size() == 4);

        assertEquals(List.of("onDataReceived[0, 0, -3360, [7, 8]]", "OnRespSuccess[MmiStageSetNvkeyInfo]",
                "onDataReceived[0, 0, -3360, [7, 8]]", "OnRespSuccess[MmiStageGetNvkeyInfo]"), calls);
        assertArrayEquals(new byte[]{7, 8}, headset.agent.nv.get(0xF2E0));
    }
}
