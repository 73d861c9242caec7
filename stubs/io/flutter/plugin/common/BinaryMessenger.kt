// Stand-in for Flutter's binary messenger, which no registry reached here serves. It keeps the
// channels' handlers by channel name and gives the Dart side its part: invokeMethod, listen and
// cancel. Everything runs synchronously on the caller's thread; nothing is encoded.
package io.flutter.plugin.common

/**
 * A class here, whereas Flutter's BinaryMessenger is an interface with no invokeMethod, listen or
 * cancel.
 */
class BinaryMessenger {

    /** A background task queue; here it changes nothing. */
    class TaskQueue

    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Makes a background task queue. */
    fun makeBackgroundTaskQueue() = TaskQueue()

    /** Calls [method] on the method channel [channel], as the Dart side does, and gives its reply. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Listens on the event channel [channel]; each event goes to [events]. */
    fun listen(channel: String, arguments: Any? = null, events: EventChannel.EventSink) =
        streamHandlers.getValue(channel).onListen(arguments, events)

    fun cancel(channel: String, arguments: Any? = null) = streamHandlers.getValue(channel).onCancel(arguments)

    /** What a method call answered: a value, an error, or not implemented. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        // A second answer overwrites the first here, whereas Flutter's reply throws
        // IllegalStateException once a reply has already been submitted.
        override fun success(value: Any?) {
            this.value = value
        }

        override fun error(code: String, message: String?, details: Any?) {
            errorCode = code
            errorMessage = message
        }

        override fun notImplemented() {
            notImplemented = true
        }

        override fun toString() = when {
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "$value"
        }
    }
}
