// Stand-in for the Flutter engine, which no registry reached here serves: it holds only the Dart
// executor and its binary messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Built with no Context here, whereas Flutter's FlutterEngine constructors all require one.
 */
class FlutterEngine {

    val dartExecutor = DartExecutor()
}
