/*
 * Bridges raw custom device commands between Flutter and the device SDK. sendCustomCommand
 * forwards bytes from a method call and answers at once, while handleCustomMessage later pushes
 * matching device messages back to Flutter as reportCustomResponse.
 */
package app.lorvevel

import app.control.SdkManager
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelCmdSettings
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall

class CustomCommandProperty(channel: MethodChannel) : BaseProperty(channel) {
  /**
   * Returns true only for the two custom-message ids, after posting them to Flutter on the main
   * dispatcher. A payload that is not a ByteArray is sent as a null value.
   */
  fun handleCustomMessage(
    id: LorvevelMessageID,
    obj: MutableMap<String, Any?>,
    message: LorvevelBaseMsg
  ): Boolean {
    if (id == LorvevelMessageID.SEND_CUSTOM_CMD || id == LorvevelMessageID.UNKNOWN_NOTIFY_FROM_DEVICE) {
      obj["value"] = message.msgContent as? ByteArray
      launch(Dispatchers.Main) {
        channel.invokeMethod("reportCustomResponse", obj)
      }
      return true
    } else {
      return false
    }
  }

  fun sendCustomCommand(call: MethodCall, result: MethodChannel.Result) {
    val value = call.arguments as ByteArray
    val deviceControl = SdkManager.getInstance().getDeviceControl()
    val lorvevelCmdSettings = LorvevelCmdSettings()
    lorvevelCmdSettings.respType = 91.toByte()

    lorvevelCmdSettings.command = value
    deviceControl.sendCustomCommand(lorvevelCmdSettings, null)
    result.success(null)
  }
}
