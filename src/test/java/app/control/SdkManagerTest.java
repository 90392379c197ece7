package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import headset.Headset;
import headset.Sdk;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lorvevel.sdk.api.utils.ChipType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's start and probe: the chip's name picks the chip family and its controls. */
@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    private static void probe(String chipName, ChipType type, Class<?> control, Class<?> fota) throws Exception {
        Sdk.connect(chipName);
        SdkManager sdk = SdkManager.getInstance();
        assertEquals(chipName, type, sdk.getChipType());
        assertEquals(chipName, control, sdk.getDeviceControl().getClass());
        assertEquals(chipName, fota, sdk.getFotaControl().getClass());
        assertSame(sdk.getPeqControl(), sdk.getPeqControl());
    }

    @Test
    public void probeMakesTheControlsOfEachChipFamily() throws Exception {
        probe("AB1555", ChipType.AB155x, AB155xDeviceControl.class, FotaController.class);
        probe("AB1562", ChipType.AB1562, AB1562DeviceControl.class, FotaControlImpl.class);
        probe("AB1568", ChipType.AB1568, Ab1568DeviceControl.class, FotaController2.class);
        probe("AB1585", ChipType.AB158x, LorvevelDeviceControlImpl.class, FotaController2.class);
        probe("AB1568_dual_chip", ChipType.AB1568_DUAL, Ab1568DeviceControl.class, RelayFotaControl.class);
        probe("AB1585_dual_chip", ChipType.AB158x_DUAL, LorvevelDeviceControlImpl.class, RelayFotaControl.class);
    }

    /** Records what reaches a caller's listener. */
    static class Answers implements LorvevelDeviceListener {
        final List<Object> got = new CopyOnWriteArrayList<>();

        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) { got.add(msg.getMsgContent()); }

        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) { got.add(status); }
    }

    @Test
    public void queueRunsCallsInTurnAndPassesOverRefusedAndFailingOnes() throws Exception {
        Headset headset = Sdk.connect("AB1555");
        headset.agent.battery = 70;
        headset.partner.battery = 40;
        SdkManager sdk = SdkManager.getInstance();
        Answers failing = new Answers();
        Answers refused = new Answers();
        Answers battery = new Answers();
        sdk.addFlow(new PendingCommand(SdkManager.FlowCommand.GET_HA_WNR_ONOFF, LorvevelMessageID.BATTERY_STATUS, failing));
        sdk.addFlow(new PendingCommand(SdkManager.FlowCommand.GET_GAME_CHAT_MIX_RATIO, LorvevelMessageID.BATTERY_STATUS, refused));
        sdk.getDeviceControl().getBatteryInfo(battery);
        Sdk.waitUntil(() -> !battery.got.isEmpty());
        LorvevelBatteryInfo levels = (LorvevelBatteryInfo) battery.got.get(0);
        assertEquals(70, levels.getMasterLevel());
        assertEquals(40, levels.getSlaveLevel());
        assertTrue(failing.got.isEmpty() && refused.got.isEmpty());
        assertEquals(null, sdk.runningFlow);
    }
}
