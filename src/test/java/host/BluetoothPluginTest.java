package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.WindowManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The .system channel's jobs, each through BluetoothPlugin as the host attaches it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private final Host host = new Host(new PrintStream(OutputStream.nullOutputStream()));

    @Test
    public void initializeBluetoothSwitchesOnAndAsksForPermissions() throws Exception {
        assertEquals(true, host.run("system initializeBluetooth").value);
        assertTrue(host.adapter.isEnabled());
        assertEquals(List.of(true), host.sent("system", "reportBluetoothOnOff"));
    }

    @Test
    public void initializeBluetoothShowsRationaleFirst() throws Exception {
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.BLUETOOTH_SCAN", true);
        assertEquals(true, host.run("system initializeBluetooth").value);
        assertEquals(1, host.sent("system", "showBluetoothRationale").size());
    }

    @Test
    public void initializeBluetoothDismissedPermissionsReportsOff() throws Exception {
        host.cancelPermissions = true;
        assertEquals(false, host.run("system initializeBluetooth").value);
        assertEquals(List.of(false), host.sent("system", "reportBluetoothOnOff"));
    }

    @Test
    public void readBluetoothOnOffPushesState() throws Exception {
        host.run("system readBluetoothOnOff");
        host.run("system initializeBluetooth");
        host.run("system readBluetoothOnOff");
        assertEquals(List.of(false, true, true), host.sent("system", "reportBluetoothOnOff"));
    }

    @Test
    public void findBluetoothDevicesPushesBondedDevices() throws Exception {
        host.run("system findBluetoothDevices");
        assertEquals(0, host.sent("system", "reportBluetoothDevice").size());
        host.run("system initializeBluetooth");
        assertEquals(null, host.run("system findBluetoothDevices").value);
        List<Object> devices = host.sent("system", "reportBluetoothDevice");
        assertEquals(Map.of("id", "00:11:22:33:44:01", "name", "Earbuds One"), devices.get(0));
        assertEquals(Map.of("id", "00:11:22:33:44:02", "name", "Earbuds Two"), devices.get(1));
    }

    @Test
    public void getDeviceNameIsTheAdapterName() throws Exception {
        host.adapter.setName("Phone");
        assertEquals("Phone", host.run("system getDeviceName").value);
    }

    @Test
    public void getDeviceNameWithoutBluetoothIsNull() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host.Reply reply = host.run("system getDeviceName");
        assertEquals("success", reply.kind);
        assertEquals(null, reply.value);
    }

    @Test
    public void keepAwakeSetsAndClearsScreenOn() throws Exception {
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        host.run("system keepAwake true");
        assertEquals(flag, host.activity.getWindow().getAttributes().flags & flag);
        host.run("system keepAwake false");
        assertEquals(0, host.activity.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void goAppStoreOpensTheStorePage() throws Exception {
        host.run("system goAppStore");
        Intent intent = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=app.audio", intent.getDataString());
    }

    @Test
    public void generateSelectionFeedbackTicks() throws Exception {
        host.run("system generateSelectionFeedback");
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertNotNull(shadowOf(vibrator).getVibrationAttributesFromLastVibration());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertEquals("notImplemented", host.run("system vibrate").kind);
    }
}
