/*
 * Writes a user-defined parametric EQ to the device under category id 101 through a chain of
 * asynchronous SDK calls. The first write fetches the running EQ setting, then all EQ settings,
 * and caches them in eqSettings. Later writes find the cache filled and jump straight to
 * writeEqualizer2. writeEqualizer2 picks the slot for category 101 from the cache, builds the
 * payload from the parallel band arrays, and reports true or false to the Flutter result once the
 * device answers. Each SDK callback hops to the main dispatcher before touching the result or the
 * cache.
 */
package app.lorvevel

import app.control.SdkManager
import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelEQPayload
import com.lorvevel.sdk.api.message.LorvevelEQSettings
import com.lorvevel.sdk.api.message.LorvevelEQStatusMsg
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.LinkedList
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCall

class EqualizerProperty(channel: MethodChannel) : BaseProperty(channel) {

  /**
   * Cached device EQ list, null until the first successful getAllEQSettings; after that the fetch
   * steps are skipped. Afterwards only entries added by new-category writes change it.
   */
  var eqSettings: MutableList<LorvevelEQSettings>? = null
  fun handleWriteEqualizerCall(call: MethodCall, result: MethodChannel.Result) {
    // The four arrays are parallel per band, and a missing argument throws on the non-null
    // assertion.
    val types: IntArray = call.argument<IntArray>("types")!!
    val frequencies: FloatArray = call.argument<FloatArray>("frequencies")!!
    val gains: FloatArray = call.argument<FloatArray>("gains")!!
    val factors: FloatArray = call.argument<FloatArray>("factors")!!
    writeEqualizer0(result, types.toList(), frequencies.toList(), gains.toList(), factors.toList())
  }

  fun writeEqualizer0(
    result: MethodChannel.Result,
    types: List<Int>,
    frequencies: List<Float>,
    gains: List<Float>,
    factors: List<Float>
  ) {
    if (eqSettings == null) {
      //get running Eq Setting
      SdkManager.getInstance().peqControl.getRunningEQSetting(object : LorvevelDeviceListener {
        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
        }

        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
          launch(Dispatchers.Main) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
              writeEqualizer1(
                result,
                types,
                frequencies,
                gains,
                factors
              )
            } else {
              // Both outcomes continue to writeEqualizer1, so a failed read of the running setting
              // does not stop the write.
              this@EqualizerProperty.writeEqualizer1(
                result,
                types,
                frequencies,
                gains,
                factors
              )
            }
          }
        }

      })
    } else { //Skip
      this.writeEqualizer2(result, types, frequencies, gains, factors)
    }
  }

  fun writeEqualizer1(
    result: MethodChannel.Result,
    types: List<Int>,
    frequencies: List<Float>,
    gains: List<Float>,
    factors: List<Float>
  ) {
    if (eqSettings == null) {
      //get all Eq Settings
      SdkManager.getInstance().peqControl.getAllEQSettings(object : LorvevelDeviceListener {
        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
        }

        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
          launch(Dispatchers.Main) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
              val eqStatusMsg = msg as? LorvevelEQStatusMsg
              if (eqStatusMsg != null) {
                eqSettings = mutableListOf()
                // The cache is replaced with a fresh list before filling, so only the settings
                // from this reply remain.
                for (obj in (eqStatusMsg.msgContent as LinkedList<*>)) {
                  // Entries that are not LorvevelEQSettings are dropped.
                  val settings = obj as? LorvevelEQSettings
                  if (settings != null) {
                    eqSettings!!.add(settings)
                  }
                }
                this@EqualizerProperty.writeEqualizer2(
                  result,
                  types,
                  frequencies,
                  gains,
                  factors
                )
              } else {
                result.success(false)
              }
            } else {
              result.success(false)
            }
          }
        }

      })
    } else { //Skip
      this.writeEqualizer2(result, types, frequencies, gains, factors)
    }
  }

  fun writeEqualizer2(
    result: MethodChannel.Result,
    types: List<Int>,
    frequencies: List<Float>,
    gains: List<Float>,
    factors: List<Float>
  ) {
    var indexOfCategory = -1
    val eqSettings = eqSettings ?: return
    run breaking@{
      eqSettings.forEachIndexed { i, eqSetting ->
        if (eqSetting.categoryId == 101) {
          // Slots are one-based. With cached category ids [3, 101, 7], 101 sits at i=1, so the
          // index is 2.
          indexOfCategory = i + 1
          return@breaking
        }
      }
    }
    val newCategory = indexOfCategory < 0
    if (newCategory) {
      // With no match the slot goes after the cache, so three cached settings give index 4. On
      // success the device's reply is then appended to the cache.
      indexOfCategory = eqSettings.size + 1
    }

    val item = LorvevelEQPayload()

    item.index = indexOfCategory //新增不可給0; 修改則是給目標index

    // Band count follows gains, while the loop below walks frequencies and indexes types, gains
    // and factors by the same j. Those arrays must therefore be at least as long as frequencies.
    item.bandCount = gains.size //band count
    item.sampleRate = 44100
    item.allSampleRates = intArrayOf(
      44100,
      48000,
      88200,
      96000
    )
    item.leftGain = -4f //Clip Protection Mechanism
    item.iirParams = LinkedList()
    // set parameters of IIR Filter [gain in dB, fc in Hz, Q value]
    frequencies.forEachIndexed { j, frequency ->
      val param = LorvevelEQPayload.EQIDParam()
      param.bandType = types[j]
      param.frequency = frequency
      param.gainValue = gains[j]
      param.qValue = factors[j]
      item.iirParams.add(param)
    }
    // The outcome of this call arrives through onChanged; onRead does nothing here.
    SdkManager.getInstance().peqControl.setEQSetting(
      101,
      item,
      false,
      object : LorvevelDeviceListener {
        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
          launch(Dispatchers.Main) {
            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
              if (newCategory) {
                val eqStatusMsg = msg as? LorvevelEQStatusMsg
                if (eqStatusMsg != null) {
                  val addedEqs = eqStatusMsg.msgContent as LinkedList<*>
                  // Only the first entry of the device's reply is appended, so the cache grows by
                  // one per successful new-category write.
                  this@EqualizerProperty.eqSettings?.add(addedEqs[0] as LorvevelEQSettings)
                }
              }
            }
            result.success(code == LorvevelStatusCode.STATUS_SUCCESS)
          }
        }

        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {

        }
      })
  }
}
