// Stand-in for the Flutter engine, which no registry serves under this name: it holds only the
// Dart executor and its binary messenger.
package io.flutter.embedding.engine

import c6.BinaryMessenger

class a_2 {

    private val executor = DartExecutor()

    /** The Dart executor. */
    fun k(): DartExecutor = executor

    class DartExecutor {
        private val messenger = BinaryMessenger()

        /** The binary messenger that the channels are registered on. */
        fun j(): BinaryMessenger = messenger
    }
}
