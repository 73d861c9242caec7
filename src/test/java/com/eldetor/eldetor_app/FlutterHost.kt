/*
 * Asks the native channel for the APK folder once so that commands can name it, then splits the
 * calls property into commands and acts on the second word of each. A listen prints events as they
 * arrive, a method call prints its Reply, and after every command the next activity that the
 * shadow recorded is printed.
 */
package com.eldetor.eldetor_app

import java.io.File

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, for trying the app by hand: Robolectric launches MainActivity as Android does, and
 * this plays the Dart side. It makes the calls given in -Dcalls, separated by ';', each
 * `<channel> <method> [JSON arguments]`, `<channel> listen`, `<channel> cancel` or
 * `download <path>` (writes a small file there, as the Dart side's download would), and prints
 * each reply, each event and each activity started. `$apkDir` stands for the folder that apkDir
 * returns. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHost {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        val apkDir = messenger.invokeMethod("eldetor/native", "apkDir").value as String
        for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            // limit = 3 keeps the JSON whole even when it has spaces, and $apkDir is replaced
            // across the whole command, inside the JSON too; e.g. `eldetor/native installApk
            // {"path": "$apkDir/a.apk"}` splits into the channel, the method and the JSON.
            val parts = call.trim().replace("\$apkDir", apkDir).split(Regex("\\s+"), limit = 3)
            // A one-word command has no second part, so this destructuring throws
            // IndexOutOfBoundsException.
            val (channel, method) = parts
            when {
                channel == "download" -> File(method).writeText("apk").also { println("downloaded $method") }
                method == "listen" -> messenger.listen(channel) { println("$channel event: $it") }
                method == "cancel" -> messenger.cancel(channel).also { println("$channel cancelled") }
                else -> {
                    val json = JSONObject(parts.getOrElse(2) { "{}" })
                    // Only top-level keys become arguments; nested values stay JSONObject or
                    // JSONArray.
                    val arguments = json.keys().asSequence().associateWith { json.get(it) }
                    println("$channel $method: ${messenger.invokeMethod(channel, method, arguments)}")
                }
            }
            // One started intent is taken per command, so when a command starts two activities,
            // the second is printed after the next command.
            shadowOf(activity).nextStartedActivity?.let { println("  started: $it") }
        }
    }
}
