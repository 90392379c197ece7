/*
 * Connects a Flutter method channel to the SDK's over-the-air firmware control. A firmware image
 * comes either from a URL download (downloadFile) or from a picked document (pickFile, then
 * onActivityResult). Both paths store the image in downloadedFile, and start hands that file to
 * startDataTransfer after registering the status listener. The listener turns SDK progress and
 * status callbacks into channel calls on the main dispatcher: after a reboot status it applies the
 * new firmware, and it reports success, cancellation or failure after a delay. stop unregisters
 * the listener and deletes the stored file.
 */
package app.lorvevel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.audio.AppUtils
import app.control.SdkManager
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl
import com.lorvevel.sdk.api.ota.FotaSettings
import com.lorvevel.sdk.api.utils.FotaStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URL

class FirmwareUpdate(
    channel: MethodChannel,
    private val reportConnected: (Boolean) -> Unit
) : BaseProperty(channel) {

    /**
     * Set to true on the reboot status and back to false on success; setGranted can also change
     * it, and isGranted reads it.
     */
    private var granted: Boolean = false
    private var downloadedFile: File? = null
    /**
     * Holds the reply from pickFile until onActivityResult answers it; only one pick is tracked,
     * so a second pickFile replaces the earlier reply without answering it.
     */
    private var pendingResult: MethodChannel.Result? = null
    private val requestCode: Int = 10002
    private val fileName: String = "vibe-firmware.bin"
    /**
     * The same battery level is passed to the transfer settings and to applyNewFirmware.
     */
    private val batteryThreshold = 40

    /**
     * These integer codes are what Flutter receives through reportFirmwareUpdateStatus.
     */
    enum class FirmwareStatus(val value: Int) {
        STARTED(1),
        SUCCEEDED(2),
        CANCELED(3),
        FAILED(4),
    }

    fun setGranted(value: Boolean) {
        granted = value
    }

    fun reportProgress(progress: Double) {
        channel.invokeMethod("reportFirmwareUpdateProgress", progress)
    }

    fun reportStatus(status: FirmwareStatus) {
        channel.invokeMethod("reportFirmwareUpdateStatus", status.value)
    }

    /**
     * Each callback moves to Dispatchers.Main before it calls the channel.
     */
    private val otaListener: LorvevelFOTAControl.LorvevelFOTAStatusListener = object : LorvevelFOTAControl.LorvevelFOTAStatusListener {
        override fun onFotaProgressChanged(progress: Int) {
            launch(Dispatchers.Main) {
                reportProgress(progress.toDouble())
            }
        }

        override fun onFotaStatusChanged(status: FotaStatus?) {
            Log.i("xxx", "OTA STATUS: $status")
            launch(Dispatchers.Main) {
            when (status) {
                FotaStatus.STATUS_STARTED -> {
                    reportStatus(FirmwareStatus.STARTED)
                }
                // After the reboot status, waits 1000 ms and then asks the SDK to apply the new
                // firmware using the battery threshold.
                FotaStatus.STATUS_REBOOT -> {
                    granted = true
                    Handler(Looper.getMainLooper()).postDelayed({
                        SdkManager.getInstance().getFotaControl().applyNewFirmware(batteryThreshold)
                    }, 1000)
                }
                // Success is reported 3000 ms later, together with reportConnected(true).
                FotaStatus.STATUS_SUCCEED -> {
                    granted = false
                    Handler(Looper.getMainLooper()).postDelayed({
                        reportStatus(FirmwareStatus.SUCCEEDED)
                        reportConnected(true)
                    }, 3000)
                }
                FotaStatus.USER_CANCELLED -> {
                    Handler(Looper.getMainLooper()).postDelayed({
                        reportStatus(FirmwareStatus.CANCELED)
                    }, 3000)
                }
                // Any other status, including null, counts as a failure
                else -> {
                    Handler(Looper.getMainLooper()).postDelayed({
                        reportStatus(FirmwareStatus.FAILED)
                    }, 100)
                }
            }
            }
        }
    }

    /**
     * Runs on the IO dispatcher; the file's absolute path fills both path arguments of the
     * settings.
     */
    fun startDataTransfer(file: File) {
        launch(Dispatchers.IO) {
            val fotaSettings = FotaSettings(
                FotaSettings.FotaTypeEnum.Typical,
                FotaSettings.FotaTargetEnum.Single,
                file.absolutePath,
                file.absolutePath
            )
            fotaSettings.fotaMode = FotaSettings.FotaModeEnum.Active
            fotaSettings.batteryLevelThrd = batteryThreshold
            SdkManager.getInstance().getFotaControl()
                .startDataTransfer(fotaSettings, null)
        }
    }

    /**
     * The listener is registered before the transfer so early status events are caught; with no
     * stored file, start only registers the listener and replies null.
     */
    fun start(result: MethodChannel.Result) {
        SdkManager.getInstance().getFotaControl().registerOTAStatusListener(otaListener)
        downloadedFile?.let {
            startDataTransfer(it)
        }
        result.success(null)
    }

    /**
     * Because downloadedFile is cleared here, a later start without a new download or pick
     * registers the listener but transfers nothing.
     */
    fun stop(result: MethodChannel.Result) {
        SdkManager.getInstance().getFotaControl().unregisterOTAStatusListener(otaListener)
        downloadedFile?.let {
            if (it.exists()) {
                it.delete()
            }
        }
        downloadedFile = null
        result.success(null)
    }

    fun isGranted(): Boolean = granted

    fun getRequestCode(): Int = requestCode

    /**
     * Replies false when there is no context or the argument is not a string; otherwise downloads
     * into fileName on IO and replies on Main with whether a file was returned.
     */
    fun downloadFile(context: Context?, call: MethodCall, result: MethodChannel.Result) {
        if (context == null) {
            result.success(false)
            return
        }
        val link = call.arguments as? String
        if (link == null || launch(Dispatchers.IO) {
            downloadedFile = AppUtils.helper.downloadFile(context, URL(link), fileName)
            launch(Dispatchers.Main) {
                result.success(downloadedFile != null)
            }
        } == null) {
            result.success(false)
        }
    }

    /**
     * With a null activity no picker opens, and the stored reply waits for a later
     * onActivityResult.
     */
    fun pickFile(
        activity: Activity?,
        result: MethodChannel.Result
    ) {
        pendingResult = result
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*")
        activity?.startActivityForResult(intent, requestCode)
    }

    fun onActivityResult(
        context: Context?,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Returns false when no pick is pending, so the caller can pass the result elsewhere; the
        // request code is not checked here.
        val result = pendingResult ?: return false
        pendingResult = null
        val uri = if (data != null) data.getData() else null
        if (resultCode == Activity.RESULT_OK && context != null && uri != null) {
            // Copies the picked content into fileName so start treats it like a downloaded file.
            downloadedFile = AppUtils.helper.saveUriToFile(context, uri, fileName)
            val name = AppUtils.helper.getFileName(context, uri)
            // Replies with the display name, or "" if none is found; a cancelled pick or a missing
            // uri or context replies null.
            result.success(name ?: "")
        } else {
            result.success(null)
        }
        return true
    }
}
