// Stand-in for the Flutter activity of the Flutter embedding, which no registry reached here
// serves: onCreate creates the engine and hands it to configureFlutterEngine. No Dart VM runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    /** The engine made in onCreate; the Dart side reaches the channels through its messenger. */
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty in this stub, whereas Flutter's version registers the app's generated plugins on the
     * engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
