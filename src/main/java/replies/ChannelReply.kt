/*
 * Interprets the reply to a message sent with MessagesCodec and reports failures to the
 * ReplyHandler.
 */
package replies

import messenger.BinaryReply
import pigeon.MessagesCodec
import reply.ReplyHandler
import java.nio.ByteBuffer

/**
 * A null reply means nothing listens on channelName; a reply of more than one item is an error
 * [code, message, details]. Both go to the handler; a one-item reply is success.
 */
class ChannelReply(
    @JvmField val handler: ReplyHandler,
    @JvmField val channelName: String,
    @JvmField val kind: Int,
) : BinaryReply {
    override fun reply(reply: ByteBuffer?) {
        if (reply == null) {
            handler.error("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
            return
        }
        val list = MessagesCodec.INSTANCE.decodeMessage(reply) as List<*>
        // An error list needs three items, since list[2] is read; a one-item success reply gets no
        // further handling.
        if (list.size > 1) handler.error(list[0] as String, list[1] as String?, list[2])
    }
}
