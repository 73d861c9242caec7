// Stand-in for Flutter's method channel, which no registry reached here serves. The handler is
// kept by the messenger under the channel's name and called synchronously.
package io.flutter.plugin.common

/**
 * codec and taskQueue are ignored here, whereas Flutter's MethodChannel encodes with the codec and
 * runs the handler on the task queue.
 */
@Suppress("UNUSED_PARAMETER")
class MethodChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    codec: StandardMethodCodec = StandardMethodCodec.INSTANCE,
    taskQueue: BinaryMessenger.TaskQueue? = null,
) {

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.methodHandlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(value: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }
}

/** A call of [method]; [argument] gives the argument under a key. */
class MethodCall(@JvmField val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
