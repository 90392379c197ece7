package lorvevel.peq;

import static mmi.MmiManagerTest.open;
import static mmi.MmiManagerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import headset.Headset;
import headset.PeqAnswers;
import link.SppLink;
import lorvevel.peq.model.EqPoint;
import lorvevel.peq.model.EqRecord;
import lorvevel.peq.model.PeqBandSet;
import lorvevel.peq.model.UiExtData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeqManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final PeqManager.DeviceRole2 AGENT = PeqManager.DeviceRole2.AGENT;
    private Headset headset;
    private PeqManager manager;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Object> lastArg = new ConcurrentHashMap<>();

    private void connect() throws Exception {
        headset = new Headset(ADDRESS);
        new PeqAnswers(headset);
        manager = new PeqManager(ADDRESS, open(headset), new SppLink(ADDRESS));
        // The NV key bases are static and follow the last chip model set: this test's are AB1568's.
        manager.setDeviceModel("AB1568");
        manager.reportStageError("test", (PeqResponseCallback) Proxy.newProxyInstance(PeqResponseCallback.class.getClassLoader(),
                new Class<?>[]{PeqResponseCallback.class}, (p, m, args) -> {
                    if (args != null && args[0] != null) lastArg.put(m.getName(), args[0]);
                    calls.add(m.getName() + Arrays.toString(args));
                    return null;
                }));
    }

    /** Peak, low shelf and high-pass with an overall -4 dB: the 48 kHz block sent holds the cookbook biquads. */
    @Test
    public void setComputesTheFiltersAndSendsThem() throws Exception {
        connect();
        PeqBandSet bands = new PeqBandSet(new EqPoint[]{new EqPoint((byte) 2, 1000, 1000, 6, (byte) 1),
                new EqPoint((byte) 3, 200, 400, -3, (byte) 1), new EqPoint((byte) 0, 100, 100, 0, (byte) 1),
                new EqPoint((byte) 2, 0, 0, 0, (byte) 0)});
        bands.setGain(-4);

        manager.updateAndSave(0, bands, null, AGENT, false, (byte) 1);
        waitFor(() -> calls.contains("onActionCompleted[UpdateAndSave]"));

        Map<Integer, int[]> sent = headset.agent.realtimeEq;
        assertEquals(Set.of(3, 4), sent.keySet());
        // b0 b1 b2 a1 a2 at 48 kHz: peak 1 kHz +6 dB Q 1 times 10^(-4/20); low shelf 200 Hz -3 dB
        // Q 0.5; Butterworth high-pass 100 Hz.
        double[] hand = {0.658689868, -1.195866531, 0.547495749, -1.895320724, 0.911675372,
                0.995541683, -1.943833671, 0.948852620, -1.943718030, 0.944509945,
                0.990786698, -1.981573396, 0.990786698, -1.981488509, 0.981658283};
        int[] got = sent.get(4);
        assertEquals(hand.length, got.length);
        for (int i = 0; i < hand.length; i++) {
            assertEquals("coefficient " + i, hand[i], got[i] / (double) (1 << 27), 1e-7);
        }
    }

    /** A saved custom EQ: its bands are packed into the device, and the reads return what was stored. */
    @Test
    public void savedEqReadsBackAsStored() throws Exception {
        connect();
        // Path data: one preset group, record 62001 (0xF231).
        headset.agent.nv.put(62003, new byte[]{1, 0, 1, 0, 0, 0, 0x31, (byte) 0xF2});
        PeqBandSet bands = new PeqBandSet(new EqPoint[]{new EqPoint((byte) 2, 1000, 1000, 6, (byte) 1),
                new EqPoint((byte) 2, 0, 0, 0, (byte) 0)});
        bands.setGain(-4);
        UiExtData ext = new UiExtData();
        ext.setCategoryId(101);
        ext.setIndex(2);
        ext.setSampleRate(0x18);
        ext.setBandCount((short) 1);
        ext.setGain(-4);

        manager.updateAndSave(0, bands, ext, AGENT, true, (byte) 2);
        waitFor(() -> calls.contains("onActionCompleted[UpdateAndSave]"));
        // count 2, gain -4f, then per band type, enabled, frequency, bandwidth, gain (LE floats)
        byte[] packed = {2, 0, 0, (byte) 0x80, (byte) 0xC0,
                2, 1, 0, 0, 0x7A, 0x44, 0, 0, 0x7A, 0x44, 0, 0, (byte) 0xC0, 0x40,
                2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        assertArrayEquals(packed, headset.agent.nv.get(62048 + 12));

        manager.updateGroup();
        waitFor(() -> calls.contains("onActionCompleted[GetEqSetting]"));
        manager.refreshPeqData();
        List<Integer> categories = new ArrayList<>();
        for (EqRecord record : manager.peqData.getRecordList()) categories.add(record.catID);
        assertEquals(List.of(1, 101), categories);
        assertEquals(2, manager.getRunningPeqIndex());

        manager.loadUiData(0, AGENT);
        waitFor(() -> calls.contains("onActionCompleted[LoadUiData]"));
        assertArrayEquals(packed, ((PeqBandSet) lastArg.get("onLoadPeqUiData")).toBytes());
        assertArrayEquals(ext.toBytes(), ((UiExtData) lastArg.get("onLoadPeqUiExtData")).toBytes());
    }

    /** A band beyond half the sample rate cannot be computed: the set fails and nothing is sent. */
    @Test
    public void bandBeyondHalfTheSampleRateFailsTheSet() throws Exception {
        connect();
        PeqBandSet bands = new PeqBandSet(new EqPoint[]{new EqPoint((byte) 2, 30000, 30000, 3, (byte) 1)});

        assertFalse(manager.updateAndSave(0, bands, null, AGENT, false, (byte) 1));
        assertEquals(List.of("onActionError[UpdateAndSave]"), calls);
        assertNull(headset.agent.realtimeEq);
    }
}
