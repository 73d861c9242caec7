/*
 * Calls MainActivity's handlers as the Dart side would, by invoking methods and listening on its
 * engine's messenger, after setting up device state through Robolectric shadows. JUnit makes a new
 * instance for each test, so each test gets a freshly created activity with its own channels. The
 * apk helper writes a minimal archive with a signing block so that channel reading can be checked
 * byte by byte.
 */
package com.eldetor.eldetor_app

import android.content.ComponentCallbacks2
import android.content.Intent
import android.media.MediaFormat
import android.os.PowerManager
import android.provider.Settings
import android.system.OsConstants

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowOs
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

/** Each job called as the Dart side calls it, on MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its engine and messenger
     * exist before the next fields read them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    private fun native(method: String, arguments: Map<String, Any?> = emptyMap()) =
        messenger.invokeMethod("eldetor/native", method, arguments)

    private fun capability(method: String) = messenger.invokeMethod("eldetor/playback_capability", method)

    @Test
    fun systemEnvironmentInfo() {
        val info = messenger.invokeMethod("eldetor/system_environment", "info").value as Map<*, *>
        assertEquals(35, info["sdkInt"])
        assertEquals("15", info["release"])
    }

    @Test
    fun diskFreeBytesReadsTheCacheDirsFilesystem() {
        // The numbers are total, free and available blocks; the expected 10 blocks shows that the
        // reply counts available blocks, not the 20 free ones.
        ShadowStatFs.registerStats(activity.cacheDir, 100, 20, 10)
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, capability("diskFreeBytes").value)
    }

    @Test
    fun resourcesTakeTheLastHardwareDecodersLimit() {
        fun codec(name: String, instances: Int, hardware: Boolean = true, encoder: Boolean = false) {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder).setColorFormats(intArrayOf(0x7f420888))
                .setProfileLevels(arrayOf()).build()
            // CodecCapabilities.getMaxSupportedInstances reads this field, so setting it by
            // reflection gives the limit that the activity sees.
            ReflectionHelpers.setField(capabilities, "mMaxSupportedInstances", instances)
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                    .setIsHardwareAccelerated(hardware).setCapabilities(capabilities).build(),
            )
        }
        // Only hardware AVC decoders count, and a later one replaces an earlier limit: hw.first
        // gives 4 and hw.last makes it 6, while sw.after is software and hw.encoder is an encoder.
        codec("hw.first", 4)
        codec("hw.last", 6)
        codec("sw.after", 9, hardware = false)
        codec("hw.encoder", 7, encoder = true)
        ShadowStatFs.registerStats(activity.cacheDir, 100, 20, 3)

        val stats = capability("resources").value as Map<*, *>
        // hevc maps to 1 although no HEVC codec was added, so a type with no codec still appears,
        // with 1.
        assertEquals(mapOf("h264" to 6, "hevc" to 1), stats["decoderLimits"])
        assertEquals(3L * ShadowStatFs.BLOCK_SIZE, stats["diskFreeBytes"])
        assertEquals(false, stats["memoryPressure"])
    }

    @Test
    fun capabilityInfoGivesThePageSize() {
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 16384)
        // The sysconf page size comes back as a Long, 16384L, so an Int reply would not equal this
        // map.
        assertEquals(mapOf("pageSize" to 16384L), capability("info").value)
    }

    @Test
    fun resourceEventsFollowPressureUntilCancelled() {
        val events = mutableListOf<Map<*, *>>()
        messenger.listen("eldetor/playback_resources") { events += it as Map<*, *> }
        // Listening sends the current state at once, so one event is there before any trim.
        assertEquals(listOf(false), events.map { it["memoryPressure"] })

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        // Three trims add just one event, true, so the last two levels send nothing.
        assertEquals(listOf(false, true), events.map { it["memoryPressure"] })

        shadowOf(activity.getSystemService(PowerManager::class.java))
            .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // The thermal event appears only after the main looper is idled, so it is posted there
        // rather than sent during the shadow call.
        shadowOf(activity.mainLooper).idle()
        assertEquals(3, events.size)
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, events[2]["thermalStatus"])
        // That event reports memoryPressure false, not the true that was sent before it.
        assertEquals(false, events[2]["memoryPressure"])

        messenger.cancel("eldetor/playback_resources")
        activity.onLowMemory()
        // After cancel, onLowMemory adds nothing and the count stays at 3.
        assertEquals(3, events.size)
    }

    @Test
    fun noEventsAfterDestroy() {
        val events = mutableListOf<Any?>()
        messenger.listen("eldetor/playback_resources") { events += it }
        controller.pause().stop().destroy()
        activity.onLowMemory()
        // Destroying the activity stops delivery without a cancel; only the event sent on listen
        // remains.
        assertEquals(1, events.size)
    }

    @Test
    fun apkDirIsMadeUnderTheExternalCache() {
        val dir = File(native("apkDir").value as String)
        assertEquals(File(activity.externalCacheDir, "update"), dir)
        assertTrue(dir.isDirectory)
    }

    @Test
    fun appInfoComesFromTheManifest() {
        // versionCode is compared as the Long 1L, so an Int in the reply would fail the map
        // equality.
        assertEquals(
            mapOf("packageName" to "com.eldetor.eldetor_app", "versionCode" to 1L, "versionName" to "1.0.0"),
            native("appInfo").value,
        )
    }

    /** An APK-shaped file: an optional signing block holding [pairs], then an empty central directory. */
    private fun apk(vararg pairs: Pair<Int, String>, signed: Boolean = true): File {
        val out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
        if (signed) {
            val values = pairs.map { it.first to it.second.toByteArray() }
            // The size counts everything after it: each pair's 8-byte length, 4-byte id and value,
            // then the closing 8-byte size and 16-byte magic; values of 2 and 21 bytes give 14 +
            // 33 + 24 = 71.
            val blockSize = values.sumOf { 12L + it.second.size } + 24
            out.putLong(blockSize)
            // A pair's length covers its 4-byte id and its value, but not the length field itself.
            values.forEach { (id, value) -> out.putLong(4L + value.size).putInt(id).put(value) }
            out.putLong(blockSize).put("APK Sig Block 42".toByteArray())
        }
        // The empty central directory starts right after the block, at 79 for that two-pair
        // example, so the block ends exactly at the offset that the end record gives.
        val centralDirectory = out.position()
        // Writes the 22-byte ZIP end-of-central-directory record: the signature, four zero 2-byte
        // counts written as one Long, directory size 0, directory offset and a zero comment
        // length.
        out.putInt(0x06054b50).putLong(0).putInt(0).putInt(centralDirectory).putShort(0)
        // The file is also set as the application's sourceDir, the APK path that readChannel
        // reads.
        return File(activity.filesDir, "base.apk").apply { writeBytes(out.array().copyOf(out.position())) }
            .also { activity.applicationInfo.sourceDir = it.path }
    }

    @Test
    fun readChannelFindsTheChannelPair() {
        // The channel is the channel key in the JSON value of the 0x71777777 pair; the other pair
        // is passed over.
        apk(0x7109871a to "{}", 0x71777777 to """{"channel":"store-a"}""")
        assertEquals("store-a", native("readChannel").value)
    }

    @Test
    fun readChannelIsEmptyWithoutABlockOrAChannel() {
        // Each call to apk rewrites base.apk; a file with no signing block and a pair with no
        // channel key both give an empty string, not an error.
        apk(signed = false)
        assertEquals("", native("readChannel").value)
        apk(0x71777777 to """{"name":"store-a"}""")
        assertEquals("", native("readChannel").value)
    }

    @Test
    fun androidIdIsTheSecureSetting() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", native("androidId").value)
    }

    @Test
    fun canInstallFollowsThePackageManager() {
        assertEquals(false, native("canInstall").value)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, native("canInstall").value)
    }

    @Test
    fun installApkViewsTheFileThroughTheProvider() {
        val file = File(native("apkDir").value as String, "app.apk").apply { writeText("apk") }
        assertEquals(true, native("installApk", mapOf("path" to file.path)).value)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.eldetor.eldetor_app.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun installApkRefusesBadPaths() {
        // An empty path gives BAD_ARG, while a missing file and a file outside apkDir both give
        // INSTALL_FAILED, and none of the three starts an activity.
        assertEquals("BAD_ARG", native("installApk", mapOf("path" to "")).errorCode)
        val missing = File(native("apkDir").value as String, "missing.apk")
        assertEquals("INSTALL_FAILED", native("installApk", mapOf("path" to missing.path)).errorCode)
        val outside = File(activity.filesDir, "app.apk").apply { writeText("apk") }
        assertEquals("INSTALL_FAILED", native("installApk", mapOf("path" to outside.path)).errorCode)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openInstallSettingsOpensThisPackagesPage() {
        assertEquals(true, native("openInstallSettings").value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.eldetor.eldetor_app", intent.dataString)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        for (channel in listOf("eldetor/system_environment", "eldetor/playback_capability", "eldetor/native")) {
            assertTrue(messenger.invokeMethod(channel, "unknown").notImplemented)
        }
    }
}
