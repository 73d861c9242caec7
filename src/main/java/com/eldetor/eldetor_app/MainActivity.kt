/*
 * Bridges Flutter to Android: configureFlutterEngine registers three method channels and one event
 * channel, and every handler answers on the result it is given, turning failures into error codes.
 * The event channel's onListen stores the sink and registers thermal and network callbacks. Those
 * callbacks, plus onLowMemory and onTrimMemory, go through requestResourcesUpdate, which hops to
 * the UI thread and pushes DeviceStats.collectStats output to the current sink. cancelEvents
 * clears the sink and unregisters both callbacks; it runs on re-listen, cancel and onDestroy, so
 * at most one set of callbacks stays live. The native channel also reads a channel value from the
 * APK signing block, reports package info and starts APK installs.
 */
package com.eldetor.eldetor_app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.system.Os
import android.system.OsConstants

import androidx.core.content.FileProvider

import device.DeviceStats
import device.SystemEnvironmentInfo

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject

// ============================================================
// Android 入口。通过 MethodChannel / EventChannel 向 Flutter 提供原生能力。
//
// MethodChannel: "apkDir" / "appInfo" / "readChannel" / "androidId"
//              / "canInstall" / "installApk" / "openInstallSettings"
//
// EventChannel : "eldetor/playback_resources" — 系统压力变化（内存/温度/网络）
// ============================================================
class MainActivity : FlutterActivity() {

    /**
     * Name of the method channel that carries apkDir, appInfo, readChannel, androidId and the
     * install calls.
     */
    private val nativeChannel = "eldetor/native"

    /**
     * Null whenever no Dart listener is attached; emitResources then drops updates silently.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Kept so cancelEvents can unregister the exact instance that was registered.
     */
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // ================================================================
    // Flutter 引擎配置
    // ================================================================

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Uses a background task queue, so SystemEnvironmentInfo.create runs off the platform
        // thread, unlike the other channels' handlers.
        MethodChannel(
            messenger,
            "eldetor/system_environment",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "info" -> result.success(
                    SystemEnvironmentInfo.create(
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                    ),
                )
                else -> result.notImplemented()
            }
        }

        // Each call is wrapped in runCatching, so exceptions reach Dart as error codes rather than
        // crashing the handler.
        MethodChannel(messenger, "eldetor/playback_capability").setMethodCallHandler { call, result ->
            when (call.method) {
                "diskFreeBytes" -> runCatching { DeviceStats.measureFreeDiskBytes(this) }
                    .onSuccess(result::success)
                    .onFailure { result.error("DISK_UNKNOWN", "Disk space unavailable", null) }
                "resources" -> runCatching { DeviceStats.collectStats(this) }
                    .onSuccess(result::success)
                    .onFailure { result.error("RESOURCES_UNKNOWN", "Playback resources unavailable", null) }
                "info" -> runCatching {
                    // Reports the kernel page size from sysconf as a single-entry map.
                    mapOf(
                        "pageSize" to Os.sysconf(OsConstants._SC_PAGESIZE),
                    )
                }
                    .onSuccess(result::success)
                    .onFailure { result.error("CAPABILITY_UNAVAILABLE", "Playback capability unavailable", null) }
                else -> result.notImplemented()
            }
        }

        //  EventChannel — 播放压力实时推送（内存/温度/网络）
        EventChannel(messenger, "eldetor/playback_resources").setStreamHandler(
            object : EventChannel.StreamHandler {
            // Clears any previous registration first, so a second listen without a cancel does not
            // leave the old callbacks pushing.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                cancelEvents()
                // 注册
                eventSink = events

                // 温度监听（Android 10+）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Thermal status callbacks exist only from API 29, so older devices get
                    // network and memory updates only.
                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                    val listener = PowerManager.OnThermalStatusChangedListener {
                        // Any thermal status change triggers a full stats push with memoryPressure
                        // false; the new status itself is not passed along.
                        requestResourcesUpdate(false)
                    }
                    thermalListener = listener
                    pm.addThermalStatusListener(listener)
                }

                // 网络监听
                val callback = object : ConnectivityManager.NetworkCallback() {
                    // Every network event, including frequent capability changes, causes a
                    // complete collectStats run and push.
                    override fun onAvailable(network: Network) = requestResourcesUpdate(false)
                    override fun onLost(network: Network) = requestResourcesUpdate(false)
                    override fun onCapabilitiesChanged(
                        network: Network, capabilities: NetworkCapabilities,
                    ) = requestResourcesUpdate(false)
                }
                // Stored before registration, so cancelEvents still tries to unregister even if
                // registration failed; that failure is caught there.
                networkCallback = callback
                // Registration errors are swallowed, and the stream still receives the initial
                // push.
                runCatching {
                    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    cm.registerDefaultNetworkCallback(callback)
                }

                // 初始推送一次
                requestResourcesUpdate(false)
            }

            // Dart cancelling the stream removes all listeners, so no pushes happen until the next
            // onListen.
            override fun onCancel(arguments: Any?) {
                cancelEvents()
            }
        },
        )

        //  原生 MethodChannel
        MethodChannel(messenger, nativeChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "apkDir" -> result.success(getUpdateDirPath())
                "appInfo" -> result.success(getAppInfo())
                "readChannel" -> result.success(readChannel())
                "androidId" -> {
                    // ANDROID_ID may be null, and a null is returned as success; only a thrown
                    // exception becomes DEVICE_ID_UNAVAILABLE.
                    runCatching {
                        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    }.onSuccess(result::success)
                        .onFailure { result.error("DEVICE_ID_UNAVAILABLE", "无法读取设备标识", null) }
                }
                "canInstall" -> result.success(canInstallApks())
                "installApk" -> {
                    val path = call.argument<String>("path")
                    // A null or empty path is rejected before any file access.
                    if (path.isNullOrEmpty()) {
                        result.error("BAD_ARG", "path 不能为空", null)
                    } else {
                        // Success means only that the installer activity was started, not that the
                        // install completed.
                        runCatching { installApk(path) }
                            .onSuccess { result.success(true) }
                            .onFailure { result.error("INSTALL_FAILED", it.message, null) }
                    }
                }
                "openInstallSettings" -> {
                    // Replies true even below API 26, where openInstallSettings does nothing.
                    openInstallSettings()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    // ================================================================
    // 回调注销与状态推送
    // ================================================================

    private fun cancelEvents() {
        // Cleared first, so an emitResources already queued on the UI thread finds null and pushes
        // nothing.
        eventSink = null
        // Removal is limited to API 29+, matching the condition under which the listener was
        // added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalListener?.let { listener ->
                runCatching {
                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                    pm.removeThermalStatusListener(listener)
                }
            }
        }
        networkCallback?.let { callback ->
            runCatching {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(callback)
            }
        }
        // Both fields are reset even when unregistering threw, so a failed removal is never
        // retried.
        thermalListener = null
        networkCallback = null
    }

    private fun requestResourcesUpdate(memoryPressure: Boolean) {
        // Event sinks must be used on the main thread; network and thermal callbacks may arrive
        // elsewhere, so every push is posted.
        runOnUiThread { emitResources(memoryPressure) }
    }

    private fun emitResources(memoryPressure: Boolean) {
        // A collectStats failure is dropped without sending an error event to Dart.
        runCatching { DeviceStats.collectStats(this, memoryPressure) }
            .onSuccess { eventSink?.success(it) }
    }

    override fun onDestroy() {
        cancelEvents()
        super.onDestroy()
    }

    // ================================================================
    // 内存压力
    // ================================================================

    override fun onLowMemory() {
        super.onLowMemory()
        requestResourcesUpdate(true)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels at or above RUNNING_LOW count as pressure, but UI_HIDDEN is excluded. For
        // example, 15 (RUNNING_CRITICAL) and 40 (BACKGROUND) push, while 5 (RUNNING_MODERATE) and
        // 20 (UI_HIDDEN) do not.
        if (level != TRIM_MEMORY_UI_HIDDEN && level >= TRIM_MEMORY_RUNNING_LOW) {
            requestResourcesUpdate(true)
        }
    }

    // ================================================================
    // 目录
    // ================================================================

    private fun getUpdateDirPath(): String {
        // Falls back to internal cache when external storage is unavailable; the mkdirs result is
        // ignored, so the path may not exist.
        val dir = File(externalCacheDir ?: cacheDir, "update")
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    // ================================================================
    // 应用信息
    // ================================================================

    private fun getAppInfo(): Map<String, Any> {
        val info = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists only from API 28; older devices use the deprecated int field
        // widened to Long.
        val versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        // A null versionName becomes an empty string, because the map holds non-null values.
        return mapOf<String, Any>(
            "packageName" to packageName,
            "versionCode" to versionCode,
            "versionName" to (info.versionName ?: ""),
        )
    }

    // ================================================================
    // 渠道读取 — 直接解析 APK V2/V3 签名区块的 Channel Block
    // ================================================================

    private fun readChannel(): String {
        // Any I/O or parse exception yields an empty string, so Dart never sees an error from
        // readChannel.
        return runCatching {
            val apkPath = applicationInfo.sourceDir
            RandomAccessFile(apkPath, "r").use { raf ->
                val fileLen = raf.length()
                // The ZIP end-of-central-directory record is 22 bytes plus a comment of at most
                // 65535 bytes. A 10 MB APK therefore has its last 65557 bytes scanned, and a
                // smaller file is read whole.
                val maxEocd = minOf(fileLen, 22 + 65535L).toInt()
                val eocdBuf = ByteArray(maxEocd)
                raf.seek(fileLen - maxEocd)
                raf.readFully(eocdBuf)

                var eocdOff = -1
                // Scans backward from the last offset where a 22-byte record fits, so the record
                // nearest the end wins.
                for (i in maxEocd - 22 downTo 0) {
                    if (eocdBuf[i] == 0x50.toByte() && eocdBuf[i + 1] == 0x4B.toByte() &&
                        eocdBuf[i + 2] == 0x05.toByte() && eocdBuf[i + 3] == 0x06.toByte()
                    ) {
                        eocdOff = i
                        break
                    }
                }
                // The return inside these inline lambdas exits readChannel directly.
                if (eocdOff < 0) return ""

                // Offset 16 of the record holds the central directory's start offset, as a 4-byte
                // little-endian value.
                val cdOffset = ByteBuffer.wrap(eocdBuf)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getInt(eocdOff + 16)
                // Masked to read the 32-bit offset as unsigned.
                val cdAbsPos = cdOffset.toLong() and 0xFFFFFFFFL
                if (cdAbsPos < 32) return ""

                // block footer: size_of_block(8) + magic(16)
                val footerBuf = ByteArray(24)
                // The signing block ends immediately before the central directory with an 8-byte
                // size followed by 16 magic bytes.
                raf.seek(cdAbsPos - 24L)
                raf.readFully(footerBuf)
                val magicLower = String(footerBuf, 8, 16, Charsets.US_ASCII)
                if (magicLower != "APK Sig Block 42") return ""

                // The size counts everything after the leading size field, including this footer.
                // With size 4096 and the directory at 100000, the pairs start at 95904 and fill
                // 4072 bytes up to the footer at 99976.
                val blockSize = ByteBuffer.wrap(footerBuf)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getLong(0)
                // Sizes below the footer length or above 1 MiB are treated as corrupt rather than
                // allocated.
                if (blockSize < 24L || blockSize > 1 shl 20) return ""

                val blockBuf = ByteArray((blockSize - 24L).toInt())
                raf.seek(cdAbsPos - blockSize)
                raf.readFully(blockBuf)

                val buf = ByteBuffer.wrap(blockBuf).order(ByteOrder.LITTLE_ENDIAN)
                // Each pair is an 8-byte length, a 4-byte ID, then its value, so fewer than 12
                // bytes left cannot hold another pair.
                while (buf.remaining() >= 12) {
                    val pairLen = buf.getLong()
                    val pairId = buf.getInt()
                    // The pair length includes the 4-byte ID, so the value is pairLen minus 4; an
                    // out-of-range length stops the scan.
                    val valLen = (pairLen - 4).toInt()
                    if (valLen < 0 || valLen > buf.remaining()) break
                    if (pairId == APK_CHANNEL_BLOCK_ID) {
                        val valBytes = ByteArray(valLen)
                        buf.get(valBytes)
                        // The value is parsed as UTF-8 JSON; a missing "channel" key gives an
                        // empty string, and malformed JSON throws into the outer fallback.
                        return JSONObject(String(valBytes, Charsets.UTF_8)).optString("channel", "")
                    }
                    // Skips this pair's value to land on the next pair's length field.
                    buf.position(buf.position() + valLen)
                }
                ""
            }
        }.getOrDefault("")
    }

    // ================================================================
    // APK 安装
    // ================================================================

    private fun canInstallApks(): Boolean {
        // From API 26 the user must grant this app install permission; earlier versions report
        // true unconditionally.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    private fun installApk(path: String) {
        val file = File(path)
        // Throws IllegalArgumentException, which the installApk handler reports as INSTALL_FAILED
        // with this message.
        require(file.exists()) { "apk 不存在: $path" }
        // getUriForFile throws if no provider with this authority covers the file's directory.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK starts it in
            // its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    private fun openInstallSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Opens this app's own entry in the unknown-sources settings; below API 26 nothing is
            // started.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            startActivity(intent)
        }
    }

    /**
     * The ID below is compared against each signing-block pair ID in readChannel.
     */
    companion object {
        // APK 签名区块中渠道信息的 ID
        private const val APK_CHANNEL_BLOCK_ID = 0x71777777
    }
}
