// Stand-in for the Flutter engine's Dart executor, which no registry reached here serves.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Made with no arguments here, whereas Flutter's DartExecutor is built from a FlutterJNI and an
 * AssetManager.
 */
class DartExecutor {

    /** The binary messenger that the channels are registered on. */
    val binaryMessenger = BinaryMessenger()
}
