// Stand-in for Flutter's binary messenger, which no registry serves under this name. It keeps the
// channels' handlers by channel name and gives the Dart side its part: invokeMethod, listen and
// cancel. Everything runs synchronously on the caller's thread; nothing is encoded.
package c6

class BinaryMessenger {

    /** A background task queue; here it changes nothing. */
    class TaskQueue

    internal val methodHandlers = HashMap<String, j_2.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, c_2.d_2>()

    /** Makes a background task queue. */
    fun c() = TaskQueue()

    /** Calls [method] on the method channel [channel], as the Dart side does, and gives its reply. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel] ?: return reply.also { it.c() }
        handler.onMethodCall(j_2.MethodCall(method, arguments), reply)
        return reply
    }

    /** Listens on the event channel [channel]; each event goes to [events]. */
    fun listen(channel: String, arguments: Any? = null, events: c_2.b_2) =
        streamHandlers.getValue(channel).a(arguments, events)

    fun cancel(channel: String, arguments: Any? = null) = streamHandlers.getValue(channel).b(arguments)

    /** What a method call answered: a value, an error, or not implemented. */
    class Reply : j_2.Result {
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun a(value: Any?) {
            this.value = value
        }

        override fun b(code: String, message: String?, details: Any?) {
            errorCode = code
            errorMessage = message
        }

        override fun c() {
            notImplemented = true
        }

        override fun toString() = when {
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "$value"
        }
    }
}
