/*
 * Requests battery levels from the SDK and forwards BATTERY_STATUS messages to Flutter as
 * reportBatteryLevels, carrying a map from side to level. queryBatteryInfo only triggers the
 * request and completes at once. The levels reach Flutter only when handleMessage later receives
 * the message.
 */
package app.lorvevel

import app.control.SdkManager
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import io.flutter.plugin.common.MethodChannel

internal class BatteryLevelsProperty(channel: MethodChannel) : BaseProperty(channel) {
    fun queryBatteryInfo(result: MethodChannel.Result) {
        SdkManager.instance.deviceControl.getBatteryInfo(null)
        result.success(null)
    }

    fun handleMessage(id: LorvevelMessageID, obj: MutableMap<String, Any?>, message: LorvevelBaseMsg): Boolean {
        if (id != LorvevelMessageID.BATTERY_STATUS) return false

        // If msgContent is not a LorvevelBatteryInfo, value becomes null, but the report is still
        // sent.
        val batteryInfo = message.msgContent as? LorvevelBatteryInfo
        obj["value"] = batteryInfo?.let {
            // The side mapping depends on isFeatureAvailable. When it is true, LEFT gets the slave
            // level and RIGHT the master level; when it is false, the pairing is reversed.
            val featureAvailable = SdkManager.instance.isFeatureAvailable
            val valueFirst = if (featureAvailable) {
                it.getSlaveLevel()
            } else {
                it.getMasterLevel()
            }
            val valueSecond = if (featureAvailable) {
                it.getMasterLevel()
            } else {
                it.getSlaveLevel()
            }
            mapOf(
                BatterySide.LEFT.value to valueFirst,
                BatterySide.RIGHT.value to valueSecond,
            )
        }

        // The report is posted to the main dispatcher so the channel call runs on the platform's
        // main thread.
        launch(Dispatchers.Main) {
            channel().invokeMethod("reportBatteryLevels", obj)
        }

        return true
    }
}
