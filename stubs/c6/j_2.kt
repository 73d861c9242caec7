// Stand-in for Flutter's method channel, which no registry serves under this name. The handler is
// kept by the messenger under the channel's name and called synchronously.
package c6

@Suppress("UNUSED_PARAMETER")
class j_2(
    private val messenger: BinaryMessenger,
    private val name: String,
    codec: n_2 = n_2.b,
    taskQueue: BinaryMessenger.TaskQueue? = null,
) {

    /** Sets the handler of this channel. */
    fun e(handler: MethodCallHandler) {
        messenger.methodHandlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** [a] is the method name; [a] with a key gives that argument. */
    class MethodCall(@JvmField val a: String, private val arguments: Map<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        fun <T> a(key: String): T? = arguments[key] as T?
    }

    /** a: success, b: error, c: not implemented. */
    interface Result {
        fun a(value: Any?)
        fun b(code: String, message: String?, details: Any?)
        fun c()
    }
}
