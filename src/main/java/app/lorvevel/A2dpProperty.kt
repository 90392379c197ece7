/*
 * Reports to Flutter, through the reportA2dpOnOff method, whether A2DP audio is playing for a
 * Bluetooth device. A broadcast receiver pushes state changes as PUSH reports, and reportA2dpState
 * reads the state once through a profile proxy as a READ report. getDevice is called on every
 * broadcast, so the target device can change without registering the receiver again.
 */
package app.lorvevel

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorvevel.sdk.api.device.LorvevelDevice
import io.flutter.plugin.common.MethodChannel

internal class A2dpProperty(
    channel: MethodChannel,
    private val getDevice: () -> LorvevelDevice?,
) : BaseProperty(channel) {
    private var enabled = false
    fun isEnabled() = enabled
    fun setEnabled(value: Boolean) { enabled = value }

    internal val a2dpReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            val device = intent.getParcelableExtra<BluetoothDevice>("android.bluetooth.device.extra.DEVICE")
            val targetAddr = getDevice()?.targetAddr
            // Broadcasts for any other device, or ones that arrive while no target address is
            // known, are dropped without a report.
            if (targetAddr == null || device?.address != targetAddr) return

            // A missing state extra reads as 0, which is reported as not playing.
            val state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0)
            channel.invokeMethod(
                "reportA2dpOnOff",
                mapOf(
                    "success" to true,
                    "type" to ReportType.PUSH.value,
                    // 10 is BluetoothA2dp.STATE_PLAYING
                    "value" to (state == 10),
                )
            )
        }
    }

    /**
     * The proxy connects asynchronously, so result succeeds at once with null and the playing flag
     * reaches Flutter later as a READ report. If the activity is null or has no BluetoothManager,
     * nothing is reported, but result still succeeds.
     */
    fun reportA2dpState(
        activity: Activity?,
        device: BluetoothDevice?,
        result: MethodChannel.Result,
    ) {
        ((activity?.getSystemService("bluetooth") as? BluetoothManager)
            ?.adapter)
            ?.getProfileProxy(activity, object : BluetoothProfile.ServiceListener {
                @SuppressLint("MissingPermission")
                override fun onServiceConnected(profileType: Int, proxy: BluetoothProfile?) {
                    if (proxy !is BluetoothA2dp) return

                    // The proxy is closed right after this single report, so each call yields at
                    // most one READ report.
                    channel().invokeMethod(
                        "reportA2dpOnOff",
                        mapOf(
                            "success" to true,
                            "type" to ReportType.READ.value,
                            "value" to proxy.isA2dpPlaying(device),
                        )
                    )
                    (activity?.getSystemService("bluetooth") as? BluetoothManager)
                        ?.adapter?.closeProfileProxy(profileType, proxy)
                }

                override fun onServiceDisconnected(profileType: Int) = Unit
            }, BluetoothProfile.A2DP)

        result.success(null)
    }
}
