// Stand-in for Flutter's event channel, which no registry serves under this name. The stream
// handler is kept by the messenger under the channel's name and called synchronously.
package c6

class c_2(private val messenger: BinaryMessenger, private val name: String) {

    /** Sets the stream handler of this channel. */
    fun d(handler: d_2) {
        messenger.streamHandlers[name] = handler
    }

    /** a: listen, b: cancel. */
    interface d_2 {
        fun a(arguments: Any?, events: b_2)
        fun b(arguments: Any?)
    }

    /** The event sink; a sends one event. */
    fun interface b_2 {
        fun a(event: Any?)
    }
}
