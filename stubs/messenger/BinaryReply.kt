// Stand-in for the Flutter engine's reply to a binary message.
package messenger

import java.nio.ByteBuffer

fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}
