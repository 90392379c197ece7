/*
 * Bridges LE Audio broadcast control between Flutter and the device SDK. The command methods
 * decode the call arguments into SDK objects and fire the matching deviceControl request with a
 * null second argument. They then complete the Flutter result at once with null, so none of them
 * waits for the device. Device messages come back through handleMessage, which turns SDK objects
 * into nested maps of numbers, strings, booleans, lists and byte arrays. It sends them to Flutter
 * as reportAuracast on the main dispatcher. The outgoing ...ToMap helpers and the incoming
 * mapTo... helpers use the same key names for each object.
 */
package app.lorvevel

import app.control.SdkManager
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelCodecConfig
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo
import com.lorvevel.sdk.api.message.LorvevelPBPInfo
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class AuracastProperty(channel: MethodChannel) : BaseProperty(channel) {
    // query bis state
    fun queryBisState(result: MethodChannel.Result) {
        // This only requests the state, and the reply is not awaited. A LEAUDIO_GET_BIS_STATE
        // message is forwarded by handleMessage as an Int.
        SdkManager.instance.deviceControl.getLeAudioBisState(null)
        result.success(null)
    }

    /**
     * The sizes go out as Int through toInt, which matches the as Int casts in mapToCodecConfig.
     */
    private fun codecConfigToMap(codecConfig: LorvevelCodecConfig): Map<String, Any> =
        mapOf(
            "samplingRate" to codecConfig.samplingRate.toInt(),
            "frameSize" to codecConfig.frameSize.toInt(),
            "frameDuration" to codecConfig.frameDuration.toInt(),
        )

    private fun bisInfosToMaps(values: Array<LorvevelLeAudioSubGroupBisInfo>): List<Map<String, Any>> =
        values.map { info -> bisInfoToMap(info) }

    private fun subGroupsToMaps(values: Array<LorvevelLeAudioSubGroup>): List<Map<String, Any>> =
        values.map { group -> subGroupToMap(group) }

    private fun bisInfoToMap(bisInfo: LorvevelLeAudioSubGroupBisInfo): Map<String, Any> =
        mapOf(
            "index" to bisInfo.index.toInt(),
            "channelCodecData" to bisInfo.channelCodecData,
        )

    /**
     * A null pbpInfo becomes a null map entry, which is why broadcastSourceToMap is typed
     * Map<String, Any?>.
     */
    private fun pbpInfoToMap(pbpInfo: LorvevelPBPInfo?): Map<String, Any>? {
        if (pbpInfo == null) return null
        return mapOf(
            "name" to pbpInfo.name,
            "id" to pbpInfo.id,
            "encrypted" to pbpInfo.encrypted,
        )
    }

    private fun broadcastSourceToMap(source: LorvevelLeAudioBroadcastSource): Map<String, Any?> =
        mapOf(
            "scanStatus" to source.scanStatus.toInt(),
            "addrType" to source.addrType.toInt(),
            "addr" to source.addr,
            "addrStr" to source.addrStr,
            "advertisingSid" to source.advertisingSid.toInt(),
            "rssi" to source.rssi,
            "pbpInfo" to pbpInfoToMap(source.pbpInfo),
        )

    private fun groupToMap(group: LorvevelLeAudioGroup): Map<String, Any> =
        mapOf(
            "syncStatus" to group.syncStatus.toInt(),
            "subgroups" to subGroupsToMaps(group.subGroups),
        )

    private fun subGroupToMap(subGroup: LorvevelLeAudioSubGroup): Map<String, Any> =
        mapOf(
            "index" to subGroup.index,
            "codecId" to subGroup.codecId,
            "codecConfig" to codecConfigToMap(subGroup.codecConfig),
            "bisInfos" to bisInfosToMaps(subGroup.bisInfos),
        )

    /**
     * Each key must hold an Int, or the cast throws. Flutter's standard codec decodes integers
     * that don't fit in 32 bits as Long, and such a value fails here, as does a missing key.
     */
    private fun mapToCodecConfig(map: Map<String, Any>): LorvevelCodecConfig {
        val codecConfig = LorvevelCodecConfig()
        codecConfig.samplingRate = map["samplingRate"] as Int
        codecConfig.frameSize = map["frameSize"] as Int
        codecConfig.frameDuration = map["frameDuration"] as Int
        return codecConfig
    }

    /**
     * Every element must be a map with index and channelCodecData, or the cast throws. An empty
     * list gives an empty array.
     */
    private fun listToBisInfos(values: List<*>): Array<LorvevelLeAudioSubGroupBisInfo> =
        values.map { value ->
            @Suppress("UNCHECKED_CAST")
            val map = value as Map<String, Any>
            mapToBisInfo(map)
        }.toTypedArray()

    /**
     * The nested codecConfig and bisInfos are built through the helpers above. A bad entry
     * anywhere in the tree therefore throws out of playBisSubGroup before any SDK call is made.
     */
    private fun mapToSubGroup(map: Map<String, Any>): LorvevelLeAudioSubGroup {
        val subGroup = LorvevelLeAudioSubGroup()
        subGroup.index = map["index"] as Int
        subGroup.codecId = map["codecId"] as ByteArray
        subGroup.codecConfig = mapToCodecConfig(
            @Suppress("UNCHECKED_CAST")
            (map["codecConfig"] as Map<String, Any>),
        )
        subGroup.bisInfos = listToBisInfos(map["bisInfos"] as List<*>)
        return subGroup
    }

    private fun mapToBisInfo(map: Map<String, Any>): LorvevelLeAudioSubGroupBisInfo {
        val bisInfo = LorvevelLeAudioSubGroupBisInfo()
        bisInfo.index = map["index"] as Int
        bisInfo.channelCodecData = map["channelCodecData"] as ByteArray
        return bisInfo
    }

    /**
     * Every key must be present with the exact type, including addrStr; pbpInfo may be null.
     * Otherwise the cast throws.
     */
    private fun mapToBroadcastSource(map: Map<String, Any>): LorvevelLeAudioBroadcastSource {
        val source = LorvevelLeAudioBroadcastSource()
        source.scanStatus = map["scanStatus"] as Int
        source.addrType = map["addrType"] as Int
        source.addr = map["addr"] as ByteArray
        source.addrStr = map["addrStr"] as String
        source.advertisingSid = map["advertisingSid"] as Int
        source.rssi = map["rssi"] as Int
        // A missing or null pbpInfo returns the source early, with pbpInfo left at its default.
        // Only a present map goes through mapToPbpInfo.
        source.pbpInfo = mapToPbpInfo(
            @Suppress("UNCHECKED_CAST")
            (map["pbpInfo"] as Map<String, Any>? ?: return source),
        )
        return source
    }

    private fun mapToPbpInfo(map: Map<String, Any>): LorvevelPBPInfo {
        val pbpInfo = LorvevelPBPInfo()
        pbpInfo.name = map["name"] as String
        pbpInfo.id = map["id"] as ByteArray
        pbpInfo.encrypted = map["encrypted"] as Boolean
        return pbpInfo
    }

    // play bis subgroup
    fun playBisSubGroup(call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST")
        val map = call.arguments as Map<String, Any>
        val subGroup = mapToSubGroup(map)
        SdkManager.instance.deviceControl.playLeAudioBisSubGroup(subGroup, null)
        result.success(null)
    }

    /**
     * For ids outside this feature, it returns false and leaves obj untouched, so the caller can
     * offer the message elsewhere. For a matched id, a msgContent of the wrong type makes the cast
     * throw.
     */
    fun handleMessage(id: LorvevelMessageID, obj: MutableMap<String, Any?>, message: LorvevelBaseMsg): Boolean {
        val value: Any? = when (id) {
            LorvevelMessageID.LEAUDIO_GET_BIS_STATE -> message.msgContent as Int
            LorvevelMessageID.LEAUDIO_BROADCAST_SOURCE ->
                broadcastSourceToMap(message.msgContent as LorvevelLeAudioBroadcastSource)

            LorvevelMessageID.LEAUDIO_BIG_INFO -> message.msgContent as Boolean
            LorvevelMessageID.LEAUDIO_SUBGROUP ->
                groupToMap(message.msgContent as LorvevelLeAudioGroup)

            LorvevelMessageID.LEAUDIO_BIG_SYNC,
            LorvevelMessageID.LEAUDIO_BIS_TERMINATED,
            -> message.msgContent as Int

            // These ids are still reported, but always with value null.
            LorvevelMessageID.LEAUDIO_SCAN_BROADCAST_SOURCE,
            LorvevelMessageID.LEAUDIO_SELECT_BROADCAST_SOURCE,
            LorvevelMessageID.LEAUDIO_PLAY_BIS,
            LorvevelMessageID.LEAUDIO_STOP_BIS,
            LorvevelMessageID.LEAUDIO_SET_BROADCAST_CODE,
            -> null

            else -> return false
        }

        // obj comes from the caller and may already hold other entries. Only id and value are set
        // here, and they overwrite any existing ones.
        obj["id"] = id.value
        obj["value"] = value
        // invokeMethod is posted to the main dispatcher because Flutter platform channel calls
        // must run on the platform's main thread.
        launch(Dispatchers.Main) {
            channel().invokeMethod("reportAuracast", obj)
        }

        return true
    }

    // scan broadcast source
    fun scanBroadcastSource(call: MethodCall, result: MethodChannel.Result) {
        // The arguments must be a bare Int, not a map.
        val allowInCharge = call.arguments as Int
        SdkManager.instance.deviceControl.scanLeAudioBroadcastSource(allowInCharge, null)
        result.success(null)
    }

    // select broadcast source
    fun selectBroadcastSource(call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST")
        val map = call.arguments as Map<String, Any>
        val source = mapToBroadcastSource(map)
        SdkManager.instance.deviceControl.selectLeAudioBroadcastSource(source, null)
        result.success(null)
    }

    // set broadcast code
    fun setBroadcastCode(call: MethodCall, result: MethodChannel.Result) {
        val code = call.arguments as String
        // The code is always sent as exactly 16 bytes. The UTF-8 bytes are copied from index 0 and
        // the rest stay zero. So "1234" fills bytes 0 to 3 and leaves 12 zero bytes, while a
        // 20-byte string keeps only its first 16 bytes.
        val broadcastCode = ByteArray(16)
        val codeBytes = code.toByteArray(Charsets.UTF_8)
        codeBytes.copyInto(
            destination = broadcastCode,
            endIndex = minOf(16, codeBytes.size),
        )
        SdkManager.instance.deviceControl.setLeAudioBroadcastCode(broadcastCode, null)
        result.success(null)
    }

    // stop bis
    fun stopBis(result: MethodChannel.Result) {
        SdkManager.instance.deviceControl.stopLeAudioBis(null)
        result.success(null)
    }
}
