package app.control;

import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;

/**
 * Queries basic information (NVDM version, chip name, device role and device type) of the connected device.
 */
public interface DeviceInfoControl extends LorvevelBaseControl {
	/**
	 * Get the NVDM version of the connected device.
	 * <p>The result is returned through the onRead() callback of {@link LorvevelDeviceListener}.
	 *
	 * @see LorvevelDeviceListener
	 */
	public void getNvdmVersion(final LorvevelDeviceListener listener);
	/**
	 * Get the chipName of the connected device.
	 * <p>When this API is invoked successfully, the onRead() callback of {@link LorvevelDeviceListener} will be invoked and return the chip name of the connected device.
	 * 
	 * @see LorvevelDeviceListener
	 */
	public void getChipName(final LorvevelDeviceListener listener);
	/**
     * Get the device role of the connected device.
     * <p>When this API is invoked successfully, the onRead() callback of {@link LorvevelDeviceListener} will be invoked and return the device role of the connected device.
     * 
     * @see LorvevelDeviceListener
     */
    public void getDeviceRole(final LorvevelDeviceListener listener);
	/**
	 * Get the DeviceType of the connected device.
	 * <p>When this API is invoked successfully, the onRead() callback of {@link LorvevelDeviceListener} will be invoked and return the DeviceType of the connected device.
	 */
	public void getDeviceType(final LorvevelDeviceListener listener);
}
