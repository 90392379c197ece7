/*
 * Connects a Flutter method channel to a Bluetooth device SDK. Dart calls are routed by method
 * name either to the connect and disconnect logic here or to helper objects that all share the
 * same channel. A connect finds a bonded device by address, builds an SDK device and holds the
 * Dart result until the connection listener reports a status. That status answers the result and
 * turns the A2DP monitor and device-message listener on or off. Device replies come back through
 * deviceListener, which offers each message to the helpers in a fixed order until one claims it.
 */
package vibe

import app.lorvevel.A2dpProperty
import app.lorvevel.AuracastProperty
import app.lorvevel.BatteryLevelsProperty
import app.lorvevel.CustomCommandProperty
import app.lorvevel.DeviceInfoProperty
import app.lorvevel.EqualizerProperty
import app.lorvevel.FirmwareUpdate
import app.lorvevel.ReportType
import app.lorvevel.TwsStatusProperty
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.audio.BluetoothPlugin
import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.device.ApiStrategy
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import com.lorvevel.sdk.api.utils.ConnectionProtocol
import com.lorvevel.sdk.api.utils.ConnectionUUID
import app.control.DeviceConnector
import app.control.SdkManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel

/**
 * Delegating to MainScope makes launch run on the main dispatcher, and cancel() in
 * onDetachedFromEngine ends any launched blocks still pending.
 */
class VibePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener,
    CoroutineScope by MainScope() {

    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private var device: BluetoothDevice? = null
    private var lorvevelDevice: LorvevelDevice? = null
    /**
     * Holds at most one pending connect result. It is set to null once answered so each Dart call
     * is answered only once, and a newer connect answers the older one with false before replacing
     * it.
     */
    private var result: MethodChannel.Result? = null

    private lateinit var deviceInfo: DeviceInfoProperty
    private lateinit var twsOnOff: TwsStatusProperty
    private lateinit var batteryLevels: BatteryLevelsProperty
    private lateinit var a2dpOnOff: A2dpProperty
    private lateinit var equalizer: EqualizerProperty
    private lateinit var firmwareUpdate: FirmwareUpdate
    private lateinit var auracast: AuracastProperty
    private lateinit var custom: CustomCommandProperty

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The SDK is initialised with the application context before anything here reads
        // SdkManager.instance.connector or deviceControl.
        SdkManager.instance.init(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, "com.xroundaudio.mytunespeaker.vibe")
        channel.setMethodCallHandler(this)

        deviceInfo = DeviceInfoProperty(channel)
        twsOnOff = TwsStatusProperty(channel)
        batteryLevels = BatteryLevelsProperty(channel)
        // The lambda reads lorvevelDevice each time it is called, so it sees the device set by a
        // later connect.
        a2dpOnOff = A2dpProperty(channel) { lorvevelDevice }
        equalizer = EqualizerProperty(channel)
        // The firmware helper reports connection changes through the same reportConnected call
        // that the connection listener uses.
        firmwareUpdate = FirmwareUpdate(channel) { connected ->
            reportConnectionState(connected)
        }
        auracast = AuracastProperty(channel)
        custom = CustomCommandProperty(channel)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The steps run in this order: stop taking Dart calls, drop the SDK listeners and the A2DP
        // receiver, then cancel the coroutine scope.
        channel.setMethodCallHandler(null)
        removeConnectionListener()
        disableA2dpMonitor()
        cancel()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        attachActivity(binding)
    }

    /**
     * A configuration change detaches and then reattaches, so attachActivity registers the A2DP
     * receiver again on the new activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        detachActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        attachActivity(binding)
    }

    override fun onDetachedFromActivity() {
        detachActivity()
    }

    /**
     * Each branch must answer result, here or inside the helper it hands result to. Names not
     * listed get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> connectDevice(call, result)
            "disconnect" -> disconnect(result)

            "readDeviceInfo" -> deviceInfo.requestDeviceInfo(result)

            "readTwsOnOff" -> twsOnOff.getTwsConnectStatus(result)

            "readBatteryLevels" -> batteryLevels.queryBatteryInfo(result)

            "readA2dpOnOff" -> a2dpOnOff.reportA2dpState(activity, device, result)

            "writeEqualizer" -> equalizer.handleWriteEqualizerCall(call, result)

            "selectFirmwareFile" -> firmwareUpdate.pickFile(activity, result)
            "downloadFirmwareFile" -> firmwareUpdate.downloadFile(activity, call, result)
            "startFirmwareUpdate" -> firmwareUpdate.start(result)
            "finishFirmwareUpdate" -> firmwareUpdate.stop(result)

            "scanAuracastSource" -> auracast.scanBroadcastSource(call, result)
            "setBroadcastCode" -> auracast.setBroadcastCode(call, result)
            "selectAuracastSource" -> auracast.selectBroadcastSource(call, result)
            "playAuracastBisSubgroup" -> auracast.playBisSubGroup(call, result)
            "getAuracastBisState" -> auracast.queryBisState(result)
            "stopAuracastBis" -> auracast.stopBis(result)

            "sendCustomCommand" -> custom.sendCustomCommand(call, result)

            else -> result.notImplemented()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean = when (requestCode) {
        // Only requests carrying the firmware helper's request code are handled here. Any other
        // code returns false so other listeners can take the result.
        firmwareUpdate.getRequestCode() -> firmwareUpdate.onActivityResult(activity, resultCode, data)
        else -> false
    }

    private fun attachActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        // The receiver is registered here only if monitoring is already on, for example when
        // reattaching while connected. Otherwise enableA2dpMonitor registers it once a connection
        // is made.
        if (a2dpOnOff.isEnabled()) {
            activity?.registerReceiver(
                a2dpOnOff.a2dpReceiver,
                IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
            )
        }
    }

    fun detachActivity() {
        // This mirrors attachActivity so the receiver is unregistered only when it was registered.
        if (a2dpOnOff.isEnabled()) {
            activity?.unregisterReceiver(a2dpOnOff.a2dpReceiver)
        }
        activity = null
    }

    private fun reportConnectionState(connected: Boolean) {
        channel.invokeMethod("reportConnected", connected)
    }

    @SuppressLint("MissingPermission")
    private fun connectDevice(call: MethodCall, result: MethodChannel.Result) {
        // The argument must be the device address as a String. A missing or non-String argument,
        // no BluetoothPlugin instance, or no bonded device with that address each answers false at
        // once.
        val selectedDeviceAddress = call.arguments as? String
                ?: return result.success(false)
        val bluetooth = BluetoothPlugin.instance ?: return result.success(false)
        val device = bluetooth.bondedDevices?.find { device ->
            device.address == selectedDeviceAddress
        } ?: return result.success(false)
        // The platform device is kept so readA2dpOnOff can report on it.
        this.device = device
        val lorvevelDevice = LorvevelDevice()
        val apiStrategy = ApiStrategy()
        // The SDK device is configured to use SPP with this connect timeout before it is handed to
        // connect.
        apiStrategy.setConnectTimeout(1000)
        lorvevelDevice.setApiStrategy(apiStrategy)
        lorvevelDevice.setDeviceName(device.name)
        lorvevelDevice.setTargetAddr(device.address)
        lorvevelDevice.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP)
        this.lorvevelDevice = lorvevelDevice
        // The listener is registered before connect so no status change is missed.
        addConnectionListener()
        try {
            // Answering the previous pending result with false keeps an earlier Dart future from
            // hanging when connects overlap.
            this.result?.success(false)
            this.result = result
            val connector = SdkManager.instance.connector
            connector.connect(lorvevelDevice, ConnectionUUID(UUID.fromString("00000000-0000-0000-0099-AABBCCDDEEFF")))
        } catch (e: Exception) {
            removeConnectionListener()
            // If connect throws, the pending result fails after 1000 ms. The identity check stops
            // a later connect's result from being failed by this one.
            Handler(Looper.getMainLooper()).postDelayed({
                if (this.result === result) failPendingConnect()
            }, 1000)
        }
    }

    /**
     * Does nothing when no connect is pending.
     */
    private fun failPendingConnect() {
        result?.success(false)
        result = null
    }

    private fun disconnect(result: MethodChannel.Result) {
        val connector = SdkManager.instance.connector
        // Retrying is turned off before disconnect so the connector does not reconnect by itself
        // after a deliberate disconnect.
        connector.setRetryOnDisconnect(false)
        connector.disconnect()
        // Dart is answered at once, without waiting for the connector. The disconnect itself is
        // reported later through the connection listener.
        result.success(null)
        disableA2dpMonitor()
    }

    private val connectionListener = object : DeviceConnector.ConnectionListener {
        override fun onStatusChanged(status: Int) {
            Log.i("xxx", "STATUS: $status")
            // Status callbacks are moved to the main thread because they answer result and call
            // the channel, and Flutter platform channels must be used on the main thread.
            launch(Dispatchers.Main) {
                when (status) {
                    // For this status the pending result becomes true after a 100 ms delay. Then
                    // device-message and A2DP monitoring start and Dart is told it is connected.
                    1012 -> {
                        // 连接上了
                        Handler(Looper.getMainLooper()).postDelayed({
                            result?.success(true)
                            result = null
                            enableA2dpMonitor()
                            reportConnectionState(true)
                        }, 100)
                    }

                    1021, 1022 -> {
                        // 连接断开
                        result?.success(false)
                        result = null
                        // 断开后不再监听
                        if (!firmwareUpdate.isGranted()) {
                            removeConnectionListener()
                        }
                        reportConnectionState(false)
                        // 连接断开之后，也不再监听 A2DP 的连接状态
                        disableA2dpMonitor()
                    }

                    // Unlike the branch above, these statuses always drop the connection listener
                    // and send no reportConnected to Dart.
                    1031, 1032 -> {
                        removeConnectionListener()
                        result?.success(false)
                        result = null
                        disableA2dpMonitor()
                    }
                }
            }
        }
    }

    private fun addConnectionListener() {
        SdkManager.instance.connector.registerConnectionListener(connectionListener)
    }

    private fun removeConnectionListener() {
        SdkManager.instance.connector.unregisterConnectionListener(connectionListener)
    }

    private fun enableA2dpMonitor() {
        // The isEnabled guard keeps the receiver from being registered twice. With no activity
        // attached only the flag is set, and attachActivity registers the receiver later.
        if (!a2dpOnOff.isEnabled()) {
            a2dpOnOff.setEnabled(true)
            activity?.registerReceiver(
                a2dpOnOff.a2dpReceiver,
                IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
            )
        }

        // 监听设备端回应
        SdkManager.instance.deviceControl?.registerGlobalListener(deviceListener)
    }

    private fun disableA2dpMonitor() {
        // The receiver is unregistered only when the flag shows it was registered, and then the
        // flag is cleared.
        if (a2dpOnOff.isEnabled()) {
            a2dpOnOff.setEnabled(false)
            activity?.unregisterReceiver(a2dpOnOff.a2dpReceiver)
        }

        SdkManager.instance.deviceControl?.unregisterGlobalListener(deviceListener)
    }

    private val deviceListener = object : LorvevelDeviceListener {
        // Builds the report shared by all handlers. success is true only for STATUS_SUCCESS, and
        // type comes from ReportType.from with the read flag and the message's push flag.
        private fun handleResponse(
            statusCode: LorvevelStatusCode?,
            msg: LorvevelBaseMsg?,
            isRead: Boolean
        ) {
            // A callback without a status code or message is ignored and nothing is reported.
            if (statusCode == null || msg == null) {
                return
            }

            val values = mutableMapOf<String, Any?>()
            values["success"] = statusCode == LorvevelStatusCode.STATUS_SUCCESS
            values["type"] = ReportType.from(isRead, msg.isPush()).value

            val msgId = msg.getMsgID()
            // Each helper returns true when it handled the message ID, and the first true ends the
            // chain. The order is device info, TWS status, battery levels, then Auracast, with the
            // equalizer, A2DP and firmware helpers never consulted.
            if (deviceInfo.handleDeviceInfoMessage(msgId, values, msg)) {
                return
            }

            if (twsOnOff.reportTwsStatus(msgId, values, msg)) {
                return
            }

            if (batteryLevels.handleMessage(msgId, values, msg)) {
                return
            }

            if (auracast.handleMessage(msgId, values, msg)) {
                return
            }

            // Any message not claimed above is handed to the custom-command helper without a
            // return check.
            custom.handleCustomMessage(msgId, values, msg)
        }

        override fun onChanged(statusCode: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            // Unsolicited changes are passed on with isRead false.
            handleResponse(statusCode, msg, false)
        }

        override fun onRead(statusCode: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            // Read responses are passed on with isRead true, which changes the type value in the
            // report.
            handleResponse(statusCode, msg, true)
        }
    }
}
