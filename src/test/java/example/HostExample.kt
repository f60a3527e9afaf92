package example

import android.net.ConnectivityManager
import channel.BinaryMessenger
import channel.DartExecutor
import channel.MethodCall
import channel.MethodChannel
import channel.StandardMethodCodec
import channels.ProcessTextChannel
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import handler.ChannelResult
import handler.SharedHandler
import io.flutter.plugin.editing.SpellCheckHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.platform.bridge.ChannelHandler
import processing.ProcessTextHandler
import spellcheck.SpellCheckChannel

/** Plays the Flutter engine's part: registers the plug-in's channels and calls them as Dart would. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val messenger = DartExecutor()
    private val codec = StandardMethodCodec.INSTANCE

    /**
     * Prints only when a reply comes back. A call the handler drops never reaches the callback,
     * while a channel with no handler gets a null reply, printed as null.
     */
    private fun call(channel: String, method: String, arguments: Any? = null) {
        messenger.send(channel, codec.encodeMethodCall(MethodCall(method, arguments))) {
            println("$channel $method $arguments -> ${codec.decodeMessage(it)}")
        }
    }

    @Test
    fun run() {
        // As ChannelHandlerTest shows, this registers the mouse cursor channel; the object is not
        // kept, so its target stays unset.
        ChannelHandler(messenger)
        // The BinaryMessenger overload builds the key event channel instead.
        ChannelHandler(messenger as BinaryMessenger)
        val textActions = object : ProcessTextHandler {
            override fun queryTextActions() = mapOf("upper" to "Upper case")

            override fun processTextAction(id: String, text: String, readOnly: Boolean, result: ChannelResult) =
                result.success(if (id == "upper") text.uppercase() else text)
        }
        // Flags each word under three letters, so "an ox is here" gives checks for an, ox and is.
        val spellCheck = SpellCheckHandler { locale, text, result ->
            result.success(text.split(" ").filter { it.length < 3 }.map { "$locale: check '$it'" })
        }
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val handlers = mapOf(
            "flutter/processtext" to ChannelHandler(ProcessTextChannel(textActions), 3),
            "flutter/spellcheck" to ChannelHandler(SpellCheckChannel(spellCheck), 4),
            "dev.fluttercommunity.plus/connectivity" to ChannelHandler(SharedHandler(connectivity, 0), 0),
        )
        // Each MethodChannel only installs a decoding wrapper on the messenger, so it need not be
        // kept.
        for ((name, handler) in handlers) MethodChannel(messenger, name, codec, null).setMethodCallHandler(handler)

        call("flutter/processtext", "ProcessText.queryTextActions")
        // The arguments are action id, text and read-only flag; the reply prints as [HELLO].
        call("flutter/processtext", "ProcessText.processTextAction", arrayListOf("upper", "hello", false))
        call("flutter/spellcheck", "SpellCheck.initiateSpellCheck", arrayListOf("en-US", "an ox is here"))
        call("dev.fluttercommunity.plus/connectivity", "check")
        call("dev.fluttercommunity.plus/connectivity", "listen")

        val updates = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated"
        // Stands in for the Dart listener; [null] is the one-item success reply that ChannelReply
        // accepts without logging.
        messenger.setMessageHandler(updates) { buffer, reply ->
            println("purchase update -> ${codec.decodeMessage(buffer)}")
            reply?.reply(codec.encodeMessage(arrayListOf(null)))
        }
        val purchases = listOf(Purchase("{\"orderId\":\"A-1\"}", "sig-1"), Purchase("{\"orderId\":\"A-2\"}", "sig-2"))
        val billingResult = BillingResult.newBuilder().setResponseCode(0).setDebugMessage("ok").build()
        // The listener prints [[billingResult map, purchase maps]], which is the response
        // flattened by MessagesCodec inside a one-item argument list.
        ChannelHandler(SharedHandler(messenger, 0), 0).sendPurchasesUpdate(billingResult, purchases)
    }
}
