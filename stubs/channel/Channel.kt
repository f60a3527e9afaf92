// Stand-in for the Flutter engine's channel API, which no registry here serves: the calls that
// this plug-in makes, working in process. StandardMethodCodec uses Java serialization in place of
// the engine's binary format.
package channel

import handler.ChannelResult
import messenger.BinaryReply
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}

fun interface BinaryMessageHandler {
    fun onMessage(buffer: ByteBuffer?, reply: BinaryReply?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

interface StreamHandler {
    fun onListen(sink: EventSink?)

    fun onCancel()
}

fun interface EventSink {
    fun success(event: Any?)
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}

private fun ByteBuffer.readAll(): ByteArray = ByteArray(remaining()).also { get(it) }

class StandardMethodCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? =
        message?.let { ObjectInputStream(ByteArrayInputStream(it.readAll())).use { s -> s.readObject() } }

    /** A call travels as [method, arguments]. */
    fun encodeMethodCall(call: MethodCall): ByteBuffer? = encodeMessage(arrayListOf(call.method, call.arguments))

    fun decodeMethodCall(buffer: ByteBuffer?): MethodCall {
        val list = decodeMessage(buffer) as List<*>
        return MethodCall(list[0] as String, list[1])
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}

/** UTF-8 JSON text. */
class JsonMessageCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        val json = JSONObject.wrap(message ?: return null)
        val text = if (json is String) JSONObject.quote(json) else json.toString()
        return ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Text after the first JSON value is ignored here; Flutter's JSONMessageCodec throws
     * IllegalArgumentException for it.
     */
    override fun decodeMessage(message: ByteBuffer?): Any? =
        message?.let { JSONTokener(String(it.readAll(), Charsets.UTF_8)).nextValue() }

    companion object {
        @JvmField
        val INSTANCE = JsonMessageCodec()
    }
}

object MessageDecoder {
    @JvmStatic
    fun decode(buffer: ByteBuffer?): Any? = StandardMethodCodec.INSTANCE.decodeMessage(buffer)
}

/**
 * Replies [result] on success, [code, message, details] on error and null for notImplemented; a
 * call its handler drops gets no reply.
 */
class MethodChannel(
    @JvmField val messenger: DartExecutor,
    @JvmField val name: String,
    @JvmField val codec: StandardMethodCodec,
    taskQueue: Any?,
) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            // The handler runs on the sender's thread with taskQueue ignored, and its exceptions
            // reach the sender. Flutter's MethodChannel catches them and replies an error with
            // code "error".
            BinaryMessageHandler { buffer, reply ->
                it.onMethodCall(codec.decodeMethodCall(buffer), object : ChannelResult {
                    override fun success(result: Any?) {
                        reply?.reply(codec.encodeMessage(arrayListOf(result)))
                    }

                    override fun error(code: String, message: String?, details: Any?) {
                        reply?.reply(codec.encodeMessage(arrayListOf(code, message, details)))
                    }

                    override fun notImplemented() {
                        reply?.reply(null)
                    }
                })
            }
        })
    }
}
