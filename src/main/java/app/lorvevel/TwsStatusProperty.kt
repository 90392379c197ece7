package app.lorvevel

import app.control.SdkManager
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import v2.i_2

class TwsStatusProperty(channel: i_2) : BaseProperty(channel) {

    fun getTwsConnectStatus2(result: i_2.d_2) {
        SdkManager.getInstance().deviceControl.getTwsConnectStatus(null)
        result.a(null)
    }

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
            channel.c("reportTwsOnOff", obj)
        }
        return true
    }

}
