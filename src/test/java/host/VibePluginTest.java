package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import app.control.SdkManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The .vibe channel's jobs, each through VibePlugin as the host attaches it, against the headset stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VibePluginTest {
    private final Host host = new Host(new PrintStream(OutputStream.nullOutputStream()));

    @After
    public void disconnect() throws Exception {
        host.run("vibe disconnect");
    }

    private void connect() throws Exception {
        host.run("system initializeBluetooth");
        assertEquals(true, host.run("vibe connect \"" + Host.HEADSET + "\"").value);
    }

    /** Idles the main looper until the SDK has no flow running or queued (10 s at most), then forgets the calls made so far. */
    private void settle() throws Exception {
        SdkManager sdk = SdkManager.getInstance();
        for (long end = System.currentTimeMillis() + 10_000; (sdk.runningFlow != null || !sdk.mFlowQueue.isEmpty()) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.toDart.clear();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> last(String method, int count) throws Exception {
        List<Object> reports = host.await("vibe", method, count);
        assertTrue(method, reports.size() >= count);
        return (Map<String, Object>) reports.get(count - 1);
    }

    @Test
    public void connectReportsConnected() throws Exception {
        connect();
        assertEquals(List.of(true), host.await("vibe", "reportConnected", 1));
    }

    @Test
    public void connectToAnAddressNotBondedAnswersFalse() throws Exception {
        host.run("system initializeBluetooth");
        assertEquals(false, host.run("vibe connect \"00:11:22:33:44:99\"").value);
        assertEquals(List.of(), host.sent("vibe", "reportConnected"));
    }

    @Test
    public void connectBeforeBluetoothIsInitializedAnswersFalse() throws Exception {
        assertEquals(false, host.run("vibe connect \"" + Host.HEADSET + "\"").value);
    }

    @Test
    public void connectWithoutAnAddressAnswersFalse() throws Exception {
        host.run("system initializeBluetooth");
        assertEquals(false, host.run("vibe connect").value);
    }

    @Test
    public void disconnectReportsDisconnected() throws Exception {
        connect();
        host.run("vibe disconnect");
        assertEquals(List.of(true, false), host.await("vibe", "reportConnected", 2));
    }

    @Test
    public void headsetDroppingTheLinkReportsDisconnected() throws Exception {
        connect();
        host.headset.drop();
        assertEquals(List.of(true, false), host.await("vibe", "reportConnected", 2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readDeviceInfoReportsBothEarbuds() throws Exception {
        host.headset.partner.version = "1.0.1";
        connect();
        host.run("vibe readDeviceInfo");
        Map<String, Object> report = last("reportDeviceInfo", 1);
        assertEquals(true, report.get("success"));
        Map<String, Map<String, Object>> value = (Map<String, Map<String, Object>>) report.get("value");
        assertEquals("Headset", value.get("primary").get("deviceName"));
        assertEquals("1.0.0", value.get("primary").get("firmwareVersion"));
        assertEquals("1.0.1", value.get("secondary").get("firmwareVersion"));
        assertEquals(host.headset.agent.shortId, value.get("primary").get("deviceVid"));
        assertEquals(host.headset.agent.longId, value.get("secondary").get("devicePid"));
    }

    @Test
    public void readTwsOnOffReportsThePartner() throws Exception {
        connect();
        settle();
        host.run("vibe readTwsOnOff");
        assertEquals(Map.of("success", true, "type", 0, "value", true), last("reportTwsOnOff", 1));
    }

    @Test
    public void readBatteryLevelsReportsThePartnerAsLeftWhenTheAgentIsRight() throws Exception {
        host.headset.agent.battery = 80;
        host.headset.partner.battery = 60;
        connect();
        host.run("vibe readBatteryLevels");
        assertEquals(Map.of("left", 60, "right", 80), last("reportBatteryLevels", 1).get("value"));
    }

    @Test
    public void readA2dpOnOffReportsAndPlayingChangesArePushed() throws Exception {
        connect();
        host.run("vibe readA2dpOnOff");
        assertEquals(Map.of("success", true, "type", 0, "value", false), last("reportA2dpOnOff", 1));
        host.activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.adapter.getRemoteDevice("00:11:22:33:44:01"))
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING));
        host.activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.headset.device)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING));
        assertEquals(Map.of("success", true, "type", 1, "value", true), last("reportA2dpOnOff", 2));
        assertEquals(2, host.sent("vibe", "reportA2dpOnOff").size());
    }

    @Test
    public void writeEqualizerSetsTheHeadsetsEqAndAWriteAfterReusesTheSlot() throws Exception {
        connect();
        String eq = "vibe writeEqualizer {\"types\":\"ints:2,2\",\"frequencies\":\"floats:100,1000\",\"gains\":\"floats:%s\",\"factors\":\"floats:0.7,1\"}";
        assertEquals(true, host.run(String.format(eq, "3,-2")).value);
        Map<Integer, int[]> first = host.headset.agent.realtimeEq;
        assertNotNull(first);
        int reads = host.headset.received.size();
        assertEquals(true, host.run(String.format(eq, "-1,4")).value);
        assertNotSame(first, host.headset.agent.realtimeEq);
        // the second write goes straight to the headset: the one command is the realtime EQ
        assertEquals(List.of(0x0E03), host.headset.received.subList(reads, host.headset.received.size()));
    }

    @Test
    public void sendCustomCommandReportsTheAnswerAndTheHeadsetsNotification() throws Exception {
        connect();
        host.run("vibe sendCustomCommand bytes:05 5A 05 00 00 30 01 12 34");
        assertArrayEquals(new byte[]{0x12, 0x34}, host.headset.agent.custom);
        Map<String, Object> answer = last("reportCustomResponse", 1);
        assertEquals(0, answer.get("type"));
        assertArrayEquals(new byte[]{5, 0x5B, 5, 0, 0, 0x30, 0, 0x12, 0x34}, (byte[]) answer.get("value"));
        host.run("vibe sendCustomCommand bytes:05 5A 03 00 00 30 02");
        host.await("vibe", "reportCustomResponse", 3);
        boolean pushed = false;
        for (Object report : host.sent("vibe", "reportCustomResponse")) {
            Map<?, ?> map = (Map<?, ?>) report;
            pushed |= map.get("type").equals(1) && Arrays.equals(new byte[]{5, 0x5D, 4, 0, 1, 0x30, 0x12, 0x34}, (byte[]) map.get("value"));
        }
        assertTrue("the headset's notification reaches reportCustomResponse", pushed);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void broadcastScanCodeSourceSubgroupStateAndStop() throws Exception {
        host.headset.agent.chipName = host.headset.partner.chipName = "AB158x";
        connect();
        host.run("vibe scanAuracastSource 1");
        Map<String, Object> source = (Map<String, Object>) auracast(44).get("value");
        assertEquals("66:55:44:33:22:11", source.get("addrStr"));
        Map<String, Object> pbp = (Map<String, Object>) source.get("pbpInfo");
        assertEquals("Broadcast", pbp.get("name"));
        assertEquals(true, pbp.get("encrypted"));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56}, (byte[]) pbp.get("id"));

        host.run("vibe setBroadcastCode \"0000\"");
        assertArrayEquals(new byte[]{'0', '0', '0', '0', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, host.headset.agent.broadcastCode);

        host.run("vibe selectAuracastSource {\"scanStatus\":0,\"addrType\":0,\"addr\":\"bytes:66 55 44 33 22 11\",\"addrStr\":\"66:55:44:33:22:11\","
                + "\"advertisingSid\":1,\"rssi\":-50,\"pbpInfo\":null}");
        assertEquals("66:55:44:33:22:11", host.headset.agent.selectedSource);
        assertEquals(true, auracast(48).get("value"));
        Map<String, Object> group = (Map<String, Object>) auracast(45).get("value");
        Map<String, Object> subgroup = ((List<Map<String, Object>>) group.get("subgroups")).get(0);
        assertEquals(Map.of("samplingRate", 8, "frameSize", 100, "frameDuration", 1), subgroup.get("codecConfig"));

        host.run("vibe playAuracastBisSubgroup {\"index\":0,\"codecId\":\"bytes:06 00 00 00 00\","
                + "\"codecConfig\":{\"samplingRate\":8,\"frameSize\":100,\"frameDuration\":1},\"bisInfos\":[{\"index\":1,\"channelCodecData\":\"bytes:05 03 01 00 00 00\"}]}");
        assertEquals(1, auracast(46).get("value"));
        host.run("vibe getAuracastBisState");
        assertEquals(1, auracast(43).get("value"));
        host.run("vibe stopAuracastBis");
        assertEquals(0x16, auracast(47).get("value"));
        assertEquals(0, host.headset.agent.bisState);
    }

    /** The first reportAuracast with the message id given (LorvevelMessageID's value), waiting for it. */
    private Map<?, ?> auracast(int id) throws Exception {
        List<Object> reports;
        int n = 0;
        do {
            reports = host.await("vibe", "reportAuracast", ++n);
            for (Object report : reports) {
                if (((Map<?, ?>) report).get("id").equals(id)) {
                    return (Map<?, ?>) report;
                }
            }
        } while (reports.size() >= n);
        throw new AssertionError("no reportAuracast " + id);
    }

    @Test
    public void broadcastIsNotReportedByAChipWithoutLeAudio() throws Exception {
        connect();
        assertEquals(null, host.run("vibe scanAuracastSource 1").value);
        assertEquals(List.of(), host.sent("vibe", "reportAuracast"));
        assertEquals(0, host.headset.received.stream().filter(id -> id == 0x2200).count());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertEquals("notImplemented", host.run("vibe vibrate").kind);
    }
}
