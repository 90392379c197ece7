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
import v2.i_2

internal class A2dpProperty(
    channel: i_2,
    private val getDevice: () -> LorvevelDevice?,
) : BaseProperty(channel) {
    var enabled = false

    /**
     * Reports only broadcast playing-state changes for the current target device. The A2DP level
     * is sent as a boolean under the PUSH type.
     */
    internal val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            val device = intent.getParcelableExtra<BluetoothDevice>("android.bluetooth.device.extra.DEVICE")
            val targetAddr = getDevice()?.targetAddr
            // A missing target address or a missing device extra never matches, so the broadcast
            // is dropped.
            if (targetAddr == null || device?.address != targetAddr) return

            // A missing state extra defaults to 0, which reports false.
            val state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0)
            channel.c(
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

    fun reportA2dpState(
        activity: Activity?,
        device: BluetoothDevice?,
        result: i_2.d_2,
    ) {
        ((activity?.getSystemService("bluetooth") as BluetoothManager)
            .adapter)
            .getProfileProxy(activity, object : BluetoothProfile.ServiceListener {
                @SuppressLint("MissingPermission")
                override fun onServiceConnected(profileType: Int, proxy: BluetoothProfile?) {
                    // A proxy for any other profile is ignored and nothing is reported.
                    if (proxy !is BluetoothA2dp) return

                    channel().c(
                        "reportA2dpOnOff",
                        mapOf(
                            "success" to true,
                            "type" to ReportType.READ.value,
                            "value" to proxy.isA2dpPlaying(device),
                        )
                    )
                }

                override fun onServiceDisconnected(profileType: Int) = Unit
            }, BluetoothProfile.A2DP)

        // The result is answered at once, before the proxy connects. The playing state arrives
        // later as a READ report.
        result.a(null)
    }
}
