package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.FotaStatus;

import headset.Headset;
import headset.Sdk;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A whole firmware update through SdkManager's control of each chip family, called as
 * app.lorvevel.FirmwareUpdate calls it: its listener registered, the transfer started off the main
 * thread (Typical, Single, Active, threshold 40), applyNewFirmware(40) 1 s after STATUS_REBOOT.
 */
@RunWith(RobolectricTestRunner.class)
public class FotaControlsTest {
    private final List<FotaStatus> statuses = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private boolean cancelOnProgress;

    /** Takes each report on the main thread, as FirmwareUpdate's listener does. */
    private final LorvevelFOTAControl.LorvevelFOTAStatusListener listener = new LorvevelFOTAControl.LorvevelFOTAStatusListener() {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void onFotaProgressChanged(int p) {
            main.post(() -> {
                progress.add(p);
                if (cancelOnProgress && progress.size() == 1) {
                    new Thread(() -> SdkManager.getInstance().getFotaControl().stopDataTransfer()).start();
                }
            });
        }

        @Override
        public void onFotaStatusChanged(FotaStatus status) {
            main.post(() -> {
                statuses.add(status);
                if (status == FotaStatus.STATUS_REBOOT) {
                    main.postDelayed(() -> SdkManager.getInstance().getFotaControl().applyNewFirmware(40), 1000);
                }
            });
        }
    };

    /** Starts the update on the connected headset as FirmwareUpdate.start does with the picked or downloaded file. */
    private Headset start(Headset headset) throws Exception {
        File bin = Sdk.firmware();
        SdkManager.getInstance().getFotaControl().registerOTAStatusListener(listener);
        FotaSettings settings = new FotaSettings(FotaSettings.FotaTypeEnum.Typical, FotaSettings.FotaTargetEnum.Single,
                bin.getAbsolutePath(), bin.getAbsolutePath());
        settings.setFotaMode(FotaSettings.FotaModeEnum.Active);
        settings.setBatteryLevelThrd(40);
        new Thread(() -> SdkManager.getInstance().getFotaControl().startDataTransfer(settings, null)).start();
        return headset;
    }

    private void waitForEnd() {
        Sdk.waitUntil(() -> statuses.stream().anyMatch(s -> s != FotaStatus.STATUS_STARTED && s != FotaStatus.STATUS_REBOOT));
    }

    /**
     * The whole update through the control SdkManager gives that chip: rising progress to 100,
     * STATUS_REBOOT, the commit, STATUS_SUCCEED once the headset is back on the new version.
     */
    private LorvevelFOTAControl update(String chipName, Class<?> control) throws Exception {
        Headset headset = start(Sdk.connect(chipName));
        LorvevelFOTAControl fota = SdkManager.getInstance().getFotaControl();
        assertEquals(chipName, control, fota.getClass());
        waitForEnd();
        assertEquals(chipName, List.of(FotaStatus.STATUS_STARTED, FotaStatus.STATUS_REBOOT, FotaStatus.STATUS_SUCCEED), statuses);
        assertTrue(chipName, progress.size() > 1);
        Sdk.assertRisesTo100(chipName, progress);
        assertEquals(chipName, "2.0.0", headset.agent.version);
        assertTrue(chipName, headset.received.contains(0x1C02));
        // The SDK is connected to the rebooted headset again, with the same chip's control.
        Sdk.waitUntil(() -> SdkManager.getInstance().getConnector().mCurrentStatus == 1012 && SdkManager.getInstance().mIsChipInitialized);
        assertEquals(chipName, control, SdkManager.getInstance().getFotaControl().getClass());
        return fota;
    }

    @Test
    public void ab1568UpdatesThroughFotaController2() throws Exception {
        update("AB1568", FotaController2.class);
    }

    @Test
    public void ab158xUpdatesThroughFotaController2InMode2() throws Exception {
        assertEquals(2, ((FotaController2) update("AB1585", FotaController2.class)).flowMode);
    }

    @Test
    public void dualChipUpdatesThroughRelayFotaControl() throws Exception {
        update("AB1568_dual_chip", RelayFotaControl.class);
    }

    @Test
    public void dualAb158xUpdatesThroughRelayFotaControlInMode2() throws Exception {
        assertEquals(2, ((RelayFotaControl) update("AB1585_dual_chip", RelayFotaControl.class)).targetMode);
    }

    @Test
    public void ab1562UpdatesThroughFotaControlImpl() throws Exception {
        update("AB1562", FotaControlImpl.class);
    }

    @Test
    public void ab155xUpdatesThroughFotaController() throws Exception {
        update("AB1555", FotaController.class);
    }

    @Test
    public void stopDataTransferDuringTheWriteEndsInUserCancelled() throws Exception {
        cancelOnProgress = true;
        Headset headset = start(Sdk.connect("AB1568"));
        waitForEnd();
        assertEquals(List.of(FotaStatus.STATUS_STARTED, FotaStatus.USER_CANCELLED), statuses);
        assertTrue(headset.received.contains(0x1C03));
        assertEquals("1.0.0", headset.agent.version);
    }

    @Test
    public void batteryBelowTheThresholdIsRefusedBeforeAnyWrite() throws Exception {
        Headset headset = Sdk.connect("AB1568");
        headset.agent.battery = 30;
        start(headset);
        waitForEnd();
        // BATTERY_LEVEL_LOW has no FotaStatus of its own: FirmwareUpdate reports it as FAILED. The
        // STARTED post may come before it, or read the failure already set.
        assertEquals(FotaStatus.STATUS_UNKNOWN, statuses.get(statuses.size() - 1));
        assertFalse(statuses.contains(FotaStatus.STATUS_REBOOT));
        assertFalse(headset.received.contains(0x0402));
        assertEquals("1.0.0", headset.agent.version);
    }

    /**
     * A control's blocking call made off the main thread, as the app must make it, while the main
     * looper is idled until it returns.
     */
    private static <T> T offMain(Supplier<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        Thread caller = new Thread(() -> result.set(call.get()));
        caller.start();
        Sdk.waitUntil(() -> !caller.isAlive());
        return result.get();
    }

    private static void assertVersions(String message, String first, String second, FotaInfo info) {
        assertEquals(message, first, info.leftVersion);
        assertEquals(message, second, info.rightVersion);
    }

    /**
     * The firmware versions through each chip's control, read from each earbud's state: both (the
     * agent's first, as every control orders them; the AB1562 one from the agent's channel, here the
     * right) or the agent's alone for a Single target. The dual-chip control makes any target Single,
     * as written. Reading them starts no update: the SDK's status stays as it was, the new control's
     * progress at 0.
     */
    @Test
    public void versionsAreReadOnEveryChip() throws Exception {
        for (String chip : new String[]{"AB1568", "AB1568_dual_chip", "AB1562", "AB1555"}) {
            Headset headset = Sdk.connect(chip);
            headset.agent.version = "1.0.1";
            headset.partner.version = "1.0.2";
            LorvevelFOTAControl fota = SdkManager.getInstance().getFotaControl();
            FotaStatus status = fota.getOTAStatus();
            assertVersions(chip, "1.0.1", "1.0.2", offMain(fota::requestDFUInfo));
            assertVersions(chip, "1.0.1", chip.endsWith("dual_chip") ? null : "1.0.2",
                    offMain(() -> fota.requestDFUInfo(FotaSettings.FotaTargetEnum.Dual)));
            assertVersions(chip, "1.0.1", null, offMain(() -> fota.requestDFUInfo(FotaSettings.FotaTargetEnum.Single)));
            assertEquals(chip, status, fota.getOTAStatus());
            assertEquals(chip, 0, fota.getCurrentProgress());
            assertFalse(chip, headset.received.contains(0x1C08));
        }
    }

    /**
     * The read-only file system's version: the AB1562 control reads it from both earbuds (the
     * partner's through the relay) once the versions have told it the agent's channel, or from the
     * agent alone; the other controls return null without asking, as written.
     */
    @Test
    public void rofsVersionIsReadOnAb1562Only() throws Exception {
        Headset headset = Sdk.connect("AB1562");
        headset.agent.rofsVersion = "3.0.1";
        headset.partner.rofsVersion = "3.0.2";
        LorvevelFOTAControl fota = SdkManager.getInstance().getFotaControl();
        offMain(fota::requestDFUInfo);
        RofsInfo both = offMain(() -> fota.requestROFSVersion(FotaSettings.FotaTargetEnum.Dual));
        assertEquals("3.0.1", both.leftVersion);
        assertEquals("3.0.2", both.rightVersion);
        RofsInfo agent = offMain(() -> fota.requestROFSVersion(FotaSettings.FotaTargetEnum.Single));
        assertEquals("3.0.1", agent.leftVersion);
        assertNull(agent.rightVersion);
        for (String chip : new String[]{"AB1568", "AB1568_dual_chip", "AB1555"}) {
            headset = Sdk.connect(chip);
            int sent = headset.received.size();
            assertNull(chip, SdkManager.getInstance().getFotaControl().requestROFSVersion(FotaSettings.FotaTargetEnum.Dual));
            assertEquals(chip, sent, headset.received.size());
        }
    }

    /**
     * The read-only file system's version asked first, before any firmware version: the AB1562
     * control reads it from both earbuds all the same, the agent's first.
     */
    @Test
    public void rofsVersionIsReadBeforeTheVersionsOnAb1562() throws Exception {
        Headset headset = Sdk.connect("AB1562");
        headset.agent.rofsVersion = "3.0.1";
        headset.partner.rofsVersion = "3.0.2";
        LorvevelFOTAControl fota = SdkManager.getInstance().getFotaControl();
        RofsInfo both = offMain(() -> fota.requestROFSVersion(FotaSettings.FotaTargetEnum.Dual));
        assertEquals("3.0.1", both.leftVersion);
        assertEquals("3.0.2", both.rightVersion);
    }

    /** Both versions are needed: with the partner's unanswered, the dual read runs out its 5 s and gives null. */
    @Test
    public void dualVersionsWithoutThePartnersAnswerTimeOutAsNull() throws Exception {
        Headset headset = Sdk.connect("AB1568");
        Headset.CommandHandler version = headset.handlers.get(0x1C07);
        headset.on(0x1C07, (bud, req) -> req[6] == 1 ? null : version.answer(bud, req));
        LorvevelFOTAControl fota = SdkManager.getInstance().getFotaControl();
        long start = System.currentTimeMillis();
        assertNull(offMain(fota::requestDFUInfo));
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertVersions("single", "1.0.0", null, offMain(() -> fota.requestDFUInfo(FotaSettings.FotaTargetEnum.Single)));
    }
}
