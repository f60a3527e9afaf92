// Stand-in for the Flutter engine's messenger and message channel: messages are handed in process
// to the handler set under a channel's name.
package channel

import messenger.BinaryReply
import java.nio.ByteBuffer

/** Replies null when no handler is set under the channel's name. */
class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessageHandler>()

    /**
     * Delivers synchronously, so replies arrive before send returns; Flutter's messenger delivers
     * asynchronously.
     */
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        val handler = handlers[channel]
        if (handler == null) callback?.reply(null) else handler.onMessage(message, callback)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}

class BasicMessageChannel(
    @JvmField val messenger: BinaryMessenger,
    @JvmField val name: String,
    @JvmField val codec: MessageCodec,
    taskQueue: Any?,
) {
    fun send(message: Any?, callback: BinaryReply?) {
        messenger.send(name, codec.encodeMessage(message), callback)
    }
}
