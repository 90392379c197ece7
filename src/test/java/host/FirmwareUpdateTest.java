package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.control.SdkManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The firmware update through VibePlugin as the host attaches it, one engine per test (the control
 * each chip family gets is FotaControlsTest's), with a picked or a downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Host host = new Host(new PrintStream(OutputStream.nullOutputStream()));
    private HttpServer server;

    @After
    public void disconnect() throws Exception {
        host.run("vibe disconnect");
        if (server != null) {
            server.stop(0);
        }
    }

    private void connect(String chipName) throws Exception {
        host.headset.agent.chipName = host.headset.partner.chipName = chipName;
        host.run("system initializeBluetooth");
        assertEquals(true, host.run("vibe connect \"" + Host.HEADSET + "\"").value);
    }

    private void pick() throws Exception {
        assertEquals(host.firmware.getName(), host.run("vibe selectFirmwareFile").value);
    }

    private void download() throws Exception {
        server = host.serveFirmware(0);
        assertEquals(true, host.call("vibe", "downloadFirmwareFile", "http://127.0.0.1:" + server.getAddress().getPort() + "/firmware.bin").value);
    }

    /** Rising progress to 100, STARTED then SUCCEEDED, then reportConnected(true) after the headset is back. */
    private void updates() throws Exception {
        host.run("vibe startFirmwareUpdate");
        assertTrue(host.waitFor("vibe", "reportFirmwareUpdateStatus", 2).done);
        assertTrue(host.waitFor("vibe", "reportConnected", true).done);
        assertEquals(List.of(1, 2), host.sent("vibe", "reportFirmwareUpdateStatus"));
        List<Object> progress = host.sent("vibe", "reportFirmwareUpdateProgress");
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), (Double) progress.get(i) >= (Double) progress.get(i - 1));
        }
        assertEquals(100.0, progress.get(progress.size() - 1));
        assertEquals("2.0.0", host.headset.agent.version);
    }

    @Test
    public void ab1568UpdatesFromAPickedFileThroughE1() throws Exception {
        connect("AB1568");
        pick();
        updates();
    }

    @Test
    public void dualChipUpdatesFromADownloadedFileThroughE3() throws Exception {
        connect("AB1568_DUAL_CHIP");
        download();
        updates();
    }

    @Test
    public void ab1562UpdatesFromAPickedFileThroughE4() throws Exception {
        connect("AB1562");
        pick();
        updates();
    }

    @Test
    public void ab1555UpdatesFromADownloadedFileThroughE5() throws Exception {
        connect("AB1555");
        download();
        updates();
    }

    /** The .vibe channel has no cancel: the transfer stopped at the SDK is what reaches CANCELED. */
    @Test
    public void aTransferStoppedIsReportedAsCanceled() throws Exception {
        connect("AB1568");
        pick();
        host.run("vibe startFirmwareUpdate");
        host.await("vibe", "reportFirmwareUpdateProgress", 1);
        new Thread(() -> SdkManager.getInstance().getFotaControl().stopDataTransfer()).start();
        assertTrue(host.waitFor("vibe", "reportFirmwareUpdateStatus", 3).done);
        assertEquals("1.0.0", host.headset.agent.version);
    }

    @Test
    public void batteryBelowTheThresholdIsReportedAsFailed() throws Exception {
        host.headset.agent.battery = 30;
        connect("AB1568");
        pick();
        host.run("vibe startFirmwareUpdate");
        assertTrue(host.waitFor("vibe", "reportFirmwareUpdateStatus", 4).done);
        assertFalse(host.sent("vibe", "reportFirmwareUpdateStatus").contains(2));
        assertEquals("1.0.0", host.headset.agent.version);
    }

    @Test
    public void aDismissedPickerAnswersNull() throws Exception {
        host.dismissPicker = true;
        Host.Reply reply = host.run("vibe selectFirmwareFile");
        assertTrue(reply.done);
        assertNull(reply.value);
    }
}
