/*
 * Turns SDK device records into plain maps for Flutter. requestDeviceInfo only asks the SDK for
 * device info and completes the call with null. The reply arrives later as a DEVICE_INFO message,
 * which handleDeviceInfoMessage converts through getDeviceMap and sends to Flutter as
 * reportDeviceInfo.
 */
package app.lorvevel

import app.control.SdkManager
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodChannel

class DeviceInfoProperty(channel: MethodChannel) : BaseProperty(channel) {
  /**
   * A null device yields null, so an absent secondary shows up as a null entry rather than an
   * empty map.
   */
  fun getDeviceMap(device: LorvevelDevice?): Map<String, Any?>? {
    if (device != null) {
      val map = mapOf(
        "devicePid" to device.devicePid,
        "deviceVid" to device.deviceVid,
        "deviceMid" to device.deviceMid,
        "deviceUid" to device.deviceUid,
        "deviceMac" to device.deviceMAC,
        "relatedDeviceMac" to device.relatedDeviceMAC,
        "deviceName" to device.deviceName,
        "isConnectable" to device.isConnectable,
        "role" to device.getRole().value,
        "channel" to device.getChannel().value,
        "firmwareVersion" to device.firmwareVer,
        "batteryLevel" to device.getBatteryInfo(),
      )
      return map
    }

    return null
  }

  fun requestDeviceInfo(result: MethodChannel.Result) {
    val deviceControl = SdkManager.getInstance().getDeviceControl()
    //1. Get DeviceInfo
    deviceControl.getDeviceInfo(null)
    result.success(null)
  }

  fun handleDeviceInfoMessage(
    id: LorvevelMessageID,
    obj: MutableMap<String, Any?>,
    message: LorvevelBaseMsg
  ): Boolean {
    if (id == LorvevelMessageID.DEVICE_INFO) {
      // Assumes the content list holds at least one device. The second entry is read only while
      // SdkManager reports FOTA running; otherwise secondary stays null.
      val deviceInfoMsg = message as LorvevelDeviceInfoMsg
      val lorvevelDevices = deviceInfoMsg.getMsgContent() as List<*>
      val primary = lorvevelDevices[0] as LorvevelDevice
      val secondary =
        if (SdkManager.getInstance().isFotaRunning) lorvevelDevices[1] as LorvevelDevice else null


      val child = mapOf(
        "primary" to this.getDeviceMap(primary),
        "secondary" to this.getDeviceMap(secondary)
      )

      obj["value"] = child

      // Method channel calls go through the main dispatcher because Flutter expects them on the
      // platform thread.
      launch(Dispatchers.Main) {
        channel.invokeMethod("reportDeviceInfo", obj)
      }
      return true
    } else {
      return false
    }
  }
}
