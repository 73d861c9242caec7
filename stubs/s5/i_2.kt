// Stand-in for the Flutter activity of the Flutter embedding, which no registry serves under this
// name: onCreate creates the engine and hands it to q (configureFlutterEngine). No Dart VM runs.
package s5

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.a_2

open class i_2 : Activity() {

    /** The engine made in onCreate; the Dart side reaches the channels through its messenger. */
    lateinit var engine: a_2
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = a_2()
        q(engine)
    }

    open fun q(flutterEngine: a_2) {}
}
