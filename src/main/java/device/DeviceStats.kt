/*
 * Gathers a one-time snapshot of device conditions into a map keyed by string: memory, thermal
 * state, network cost, hardware video decoder capacity and free disk space. collectStats queries
 * each system service once per call, then hands the decoder and disk figures to the two helpers.
 * Nothing is kept between calls.
 */
package device

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs

object DeviceStats {
  /**
   * pressure lets the caller force memoryPressure to true. When it is false, memoryPressure
   * follows the system's lowMemory flag.
   */
  fun collectStats(context: Context, pressure: Boolean = false): Map<String, Any?> {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memoryInfo)
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // currentThermalStatus needs API 29, so older devices report THERMAL_STATUS_NONE instead of a
    // real reading.
    val thermalStatus =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          powerManager.currentThermalStatus
        } else {
          PowerManager.THERMAL_STATUS_NONE
        }
    // If reading the metered flag throws, the network counts as metered (true). dataSaver is true
    // only for the ENABLED restriction status, never for any other status.
    return mapOf(
        "model" to Build.MODEL,
        "totalRamBytes" to memoryInfo.totalMem,
        "availableRamBytes" to memoryInfo.availMem,
        "lowRam" to activityManager.isLowRamDevice,
        "memoryPressure" to (pressure || memoryInfo.lowMemory),
        "thermalStatus" to thermalStatus,
        "metered" to runCatching { connectivityManager.isActiveNetworkMetered }.getOrDefault(true),
        "dataSaver" to
            (connectivityManager.restrictBackgroundStatus ==
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED),
        "decoderLimits" to decoderLimits(),
        "diskFreeBytes" to measureFreeDiskBytes(context),
    )
  }

  /**
   * Free bytes on the filesystem that holds the cache directory.
   */
  fun measureFreeDiskBytes(context: Context): Long =
      StatFs(context.cacheDir.absolutePath).availableBytes

  // Hardware decoder instance limits per codec; 1 when unknown or on failure.
  private fun decoderLimits(): Map<String, Int> =
      listOf("h264" to MediaFormat.MIMETYPE_VIDEO_AVC, "hevc" to MediaFormat.MIMETYPE_VIDEO_HEVC)
          .associate { (name, mime) ->
            name to
                runCatching {
                      // Below API 29 the hardware filter drops every codec, so the result is 1.
                      // When several hardware decoders match, the last one listed wins: limits 16
                      // then 32 give 32.
                      MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                          .asSequence()
                          .filter { !it.isEncoder && it.supportedTypes.contains(mime) }
                          .filter { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && it.isHardwareAccelerated }
                          .map { it.getCapabilitiesForType(mime).maxSupportedInstances }
                          .lastOrNull() ?: 1
                    }
                    .getOrDefault(1)
          }
}
