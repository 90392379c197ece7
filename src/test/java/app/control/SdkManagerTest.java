package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import headset.Sdk;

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
}
