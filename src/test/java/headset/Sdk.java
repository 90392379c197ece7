package headset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import app.control.SdkManager;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * SdkManager connected to the headset stand-in over SPP, as VibePlugin connects it: the SDK's start
 * (init with the application context), then DeviceConnector.connect, waiting until the probe of the
 * chip and the reads after it are done. Tests of the SDK's own calls start here.
 */
public final class Sdk {
    public static final String ADDRESS = "00:11:22:33:44:55";

    private Sdk() {
    }

    /** A full headset of the given chip name, connected; both earbuds carry the name. */
    public static Headset connect(String chipName) throws IOException {
        Headset headset = Headset.full(ADDRESS);
        headset.agent.chipName = chipName;
        headset.partner.chipName = chipName;
        pair(headset);
        SdkManager sdk = SdkManager.getInstance();
        sdk.init(RuntimeEnvironment.getApplication());
        LorvevelDevice device = new LorvevelDevice();
        device.setTargetAddr(ADDRESS);
        device.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);
        sdk.getConnector().connect(device, new ConnectionUUID(UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF")));
        // Connected, then the reads that follow the probe (TWS state, partner): done when the queue is
        // idle and the earbuds have heard nothing new for 300 ms.
        long[] quiet = {0, -1};
        waitUntil(() -> {
            if (sdk.getConnector().mCurrentStatus != 1012 || sdk.runningFlow != null || !sdk.mFlowQueue.isEmpty()
                    || headset.received.size() != quiet[1]) {
                quiet[0] = System.currentTimeMillis();
                quiet[1] = headset.received.size();
            }
            return System.currentTimeMillis() - quiet[0] > 300;
        });
        return headset;
    }

    /**
     * The Bluetooth permissions granted and the headset's A2DP up, as after pairing; the firmware-update
     * engines take the link back up once A2DP is up again after the reboot.
     */
    public static void pair(Headset headset) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset.device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    /** A firmware image of three 4 KiB blocks and a little more, in a file. */
    public static File firmware() throws IOException {
        byte[] image = new byte[3 * 4096 + 100];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        File bin = File.createTempFile("firmware", ".bin");
        Files.write(bin.toPath(), image);
        return bin;
    }

    /** An update's progress reports: they never fall and end at 100. */
    public static void assertRisesTo100(String message, List<Integer> progress) {
        for (int i = 1; i < progress.size(); i++) assertTrue(message + " " + progress, progress.get(i) >= progress.get(i - 1));
        assertEquals(message, 100, (int) progress.get(progress.size() - 1));
    }

    /** The earbud answers writes (0x0402) until the first progress report, then stalls, so that a cancel comes during the write. */
    public static void stallWritesOnceProgressing(Headset headset, List<Integer> progress) {
        Headset.CommandHandler write = headset.handlers.get(0x0402);
        headset.on(0x0402, (bud, req) -> progress.isEmpty() ? write.answer(bud, req) : null);
    }

    /** Idles the main looper until done, for at most 40 s; the main looper's clock follows the real one. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
