/*
 * Relays TWS connection status between the SDK and Flutter: getTwsConnectStatus sends a query and
 * replies null at once, and the answer comes back later as a message that reportTwsStatus
 * forwards.
 */
package app.lorvevel

import app.control.SdkManager
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodChannel

class TwsStatusProperty(channel: MethodChannel) : BaseProperty(channel) {

    fun getTwsConnectStatus(result: MethodChannel.Result) {
        SdkManager.getInstance().deviceControl.getTwsConnectStatus(null)
        result.success(null)
    }

    /**
     * Returns false for other message IDs so callers can try other handlers; for TWS_STATUS,
     * stores the content as obj["value"] (null if it is not a Boolean) and sends obj on Main.
     */
    fun reportTwsStatus(
        id: LorvevelMessageID,
        obj: MutableMap<String, Any?>,
        message: LorvevelBaseMsg
    ): Boolean {
        if (id != LorvevelMessageID.TWS_STATUS) {
            return false
        }
        val msgContent = message.getMsgContent()
        obj["value"] = msgContent as? Boolean
        launch(Dispatchers.Main) {
            channel.invokeMethod("reportTwsOnOff", obj)
        }
        return true
    }

}
