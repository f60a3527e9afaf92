/*
 * Carries purchase updates to Dart. PlatformPurchasesResponse holds the translated billing result
 * and purchases, and MessagesCodec flattens it into a plain list before the standard codec writes
 * it. Decoding is unchanged, so replies come back as plain lists.
 */
package pigeon

import channel.MessageCodec
import channel.StandardMethodCodec
import java.nio.ByteBuffer

class PlatformPurchasesResponse {
    @JvmField
    var billingResult: Map<String, Any?>? = null

    @JvmField
    var purchases: List<Any?>? = null
}

/** The standard codec, with each PlatformPurchasesResponse written as [billingResult, purchases]. */
class MessagesCodec : MessageCodec by StandardMethodCodec.INSTANCE {
    override fun encodeMessage(message: Any?): ByteBuffer? = StandardMethodCodec.INSTANCE.encodeMessage(wire(message))

    private fun wire(value: Any?): Any? = when (value) {
        is PlatformPurchasesResponse -> arrayListOf(value.billingResult, value.purchases)
        is List<*> -> value.map(::wire)
        else -> value
    }

    companion object {
        @JvmField
        val INSTANCE = MessagesCodec()
    }
}
