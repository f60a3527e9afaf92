/*
 * Exercises ChannelHandler's roles over an in-process DartExecutor, shadowed Android services and
 * the channel stubs. Each test wraps one target in a ChannelHandler, often with a second number.
 * It then either sends encoded calls and decodes the replies, or calls the role's method and
 * inspects the target. Replies take the stub's shapes: [result] on success, [code, message,
 * details] on error, and a bare null for notImplemented.
 */
package plugin.platform.bridge

import android.app.Activity
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import billing.BooleanState
import channel.BasicMessageChannel
import channel.BinaryMessenger
import channel.DartExecutor
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodChannel
import channel.MethodResult
import channel.StandardMethodCodec
import channels.ProcessTextChannel
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.common.ValueHolder
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.util.Bytes
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import condition.ConditionValue
import condition.Operator
import connectivity.ConnectivityPlugin
import embedding.ActivityBinding
import handler.ChannelResult
import handler.SharedHandler
import io.flutter.plugin.editing.SpellCheckHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import processing.ProcessTextHandler
import route.Route
import spellcheck.SpellCheckChannel
import state.StateController
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

@RunWith(RobolectricTestRunner::class)
class ChannelHandlerTest {
    /**
     * JUnit builds a fresh instance for every test, so each test starts with an empty DartExecutor
     * and no handlers.
     */
    private val messenger = DartExecutor()
    private val codec = StandardMethodCodec.INSTANCE
    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!

    /** Sends a call as Dart does and gives back the decoded reply, or "no reply". */
    private fun send(channel: String, method: String, arguments: Any? = null): Any? {
        // Stays "no reply" when the handler drops the call; an unregistered channel instead gets a
        // null reply, which decodes to null.
        var out: Any? = "no reply"
        messenger.send(channel, codec.encodeMethodCall(MethodCall(method, arguments))) { out = codec.decodeMessage(it) }
        return out
    }

    private fun register(channel: String, handler: ChannelHandler) =
        MethodChannel(messenger, channel, codec, null).setMethodCallHandler(handler)

    private fun capabilities(vararg transports: Int): NetworkCapabilities {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        for (transport in transports) shadowOf(capabilities).addTransportType(transport)
        return capabilities
    }

    private val processText = object : ProcessTextHandler {
        override fun processTextAction(id: String, text: String, readOnly: Boolean, result: ChannelResult) {
            check(id != "broken") { "no such action" }
            result.success("$id:$text:$readOnly")
        }

        override fun queryTextActions() = hashMapOf("upper" to "Upper case")
    }

    @Test
    fun mouseCursorCallsReachTheHostsHandlerOnceSet() {
        // Building with the messenger alone registers flutter/mousecursor. Until target is set,
        // calls are dropped, so no reply comes.
        val cursor = ChannelHandler(messenger)
        assertEquals("no reply", send("flutter/mousecursor", "activateSystemCursor"))
        cursor.target = object : MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodResult) = result.success(call.method)
        }
        // A target set after registration takes effect at once; success arrives as the one-item
        // list [method].
        assertEquals(listOf("activateSystemCursor"), send("flutter/mousecursor", "activateSystemCursor"))
    }

    @Test
    fun keyEventsArriveAsJson() {
        var received: String? = null
        // Reads the raw bytes as UTF-8 text, which the assertion expects to be JSON.
        messenger.setMessageHandler("flutter/keyevent") { buffer, _ ->
            received = StandardCharsets.UTF_8.decode(buffer!!).toString()
        }
        (ChannelHandler(messenger as BinaryMessenger).target as BasicMessageChannel).send(mapOf("keymap" to "android"), null)
        assertEquals("{\"keymap\":\"android\"}", received)
    }

    @Test
    fun textProcessingCallsReachTheHandler() {
        register("flutter/processtext", ChannelHandler(ProcessTextChannel(processText), 3))
        // Success replies wrap the result in a one-item list, here the map of action ids to
        // labels.
        assertEquals(listOf(mapOf("upper" to "Upper case")), send("flutter/processtext", "ProcessText.queryTextActions"))
        val arguments = arrayListOf("upper", "abc", true)
        assertEquals(listOf("upper:abc:true"), send("flutter/processtext", "ProcessText.processTextAction", arguments))
        // A bare null, not [null], is the reply MethodChannel sends for notImplemented.
        assertEquals(null, send("flutter/processtext", "ProcessText.other"))
    }

    @Test
    fun textProcessingIllegalStateBecomesAnErrorReply() {
        register("flutter/processtext", ChannelHandler(ProcessTextChannel(processText), 3))
        val arguments = arrayListOf("broken", "abc", false)
        // The IllegalStateException thrown for "broken" comes back as code "error", its message,
        // and null details.
        assertEquals(listOf("error", "no such action", null), send("flutter/processtext", "ProcessText.processTextAction", arguments))
    }

    @Test
    fun spellCheckCallsReachTheHandler() {
        val spellCheck = SpellCheckHandler { locale, text, result -> result.success("$locale:$text") }
        register("flutter/spellcheck", ChannelHandler(SpellCheckChannel(spellCheck), 4))
        assertEquals(listOf("en-US:helo"), send("flutter/spellcheck", "SpellCheck.initiateSpellCheck", arrayListOf("en-US", "helo")))
        assertEquals(null, send("flutter/spellcheck", "SpellCheck.other"))
    }

    @Test
    fun connectivityCheckGivesTheActiveNetworksTypes() {
        register("connectivity", ChannelHandler(SharedHandler(connectivity, 0), 0))
        // Wi-Fi alone is on the active network; the reply [[wifi]] is the type list inside the
        // success wrapper.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals(listOf(listOf("wifi")), send("connectivity", "check"))
        // With the active network info cleared, check falls back to [none].
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(listOf(listOf("none")), send("connectivity", "check"))
        assertEquals(null, send("connectivity", "other"))
    }

    @Test
    fun connectionTypesNameEachTransport() {
        val all = capabilities(
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_VPN,
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_BLUETOOTH,
        )
        // The order follows the transport table, not the order added: cellular, vpn, ethernet and
        // bluetooth come out as ethernet, vpn, mobile, bluetooth.
        assertEquals(listOf("ethernet", "vpn", "mobile", "bluetooth"), SharedHandler.connectionTypes(all))
        assertEquals(listOf("none"), SharedHandler.connectionTypes(capabilities()))
    }

    @Test
    fun connectivityStreamSendsChangesWhileListening() {
        // The handler acts as a stream handler here: events reach the sink only between onListen
        // and onCancel.
        val handler = ChannelHandler(ConnectivityPlugin(connectivity), 0)
        val events = ArrayList<Any?>()
        handler.onListen { events.add(it) }
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        callback.onLost(connectivity.activeNetwork!!)
        handler.onCancel()
        callback.onLost(connectivity.activeNetwork!!)
        assertEquals(listOf(listOf("wifi"), listOf("none")), events)
    }

    @Test
    fun activityHostUsesTheBinding() {
        val activity = Activity()
        val binding = ActivityBinding(activity)
        val handler = ChannelHandler(binding, 0)
        val listener = object : activity.ResultListener {}
        // The listener is passed on to the binding's list, and getActivity returns the binding's
        // activity.
        handler.addResultListener(listener)
        assertEquals(listOf(listener), binding.listeners)
        assertSame(activity, handler.getActivity())
    }

    @Test
    fun databaseResultsAreForwarded() {
        val results = ArrayList<Any?>()
        // Around a MethodResult, the handler acts as a database result callback.
        val handler = ChannelHandler(object : MethodResult {
            override fun success(result: Any?) { results.add(result) }

            override fun error(code: String, message: String?, details: Any?) { results.add(listOf(code, message, details)) }
        }, 0)
        handler.success(42)
        handler.error("locked", hashMapOf("sql" to "SELECT 1"))
        // Success passes 42 through; error("locked", map) becomes code "sqlite_error" with the
        // message and the map as details.
        assertEquals(listOf(42, listOf("sqlite_error", "locked", mapOf("sql" to "SELECT 1"))), results)
    }

    @Test
    fun heldValueAndTarget() {
        val holder = ValueHolder("value")
        val handler = ChannelHandler(holder, 0)
        // provide gives the holder's value, while get returns the holder itself.
        assertEquals("value", handler.provide())
        assertSame(holder, handler.get())
    }

    @Test
    fun binaryMessageIsDecodedWithoutReply() {
        // onMessage decodes the buffer and never calls the reply; the decode consumes every
        // remaining byte.
        val buffer = codec.encodeMessage("hello")!!
        ChannelHandler(messenger, 0).onMessage(buffer) { throw AssertionError("replied") }
        assertFalse(buffer.hasRemaining())
    }

    @Test
    fun uploadChannelReadsTheFile() {
        val file = File.createTempFile("upload", ".txt").apply { writeText("body"); deleteOnExit() }
        val bytes = ByteBuffer.allocate(8)
        // getChannel opens a readable channel on the file, and use closes it after the read.
        ChannelHandler(file, 0).getChannel().use { it.read(bytes) }
        assertEquals("body", String(bytes.array(), 0, bytes.position()))
    }

    @Test
    fun upcAIsEncodedAsEan13WithALeadingZero() {
        // Format 15 is UPC-A: the 12-digit code gets a leading 0 and is drawn as the 13-digit
        // EAN-13 matrix.
        val matrix = ChannelHandler(6).encode("036000291452", 15, null)
        assertEquals(EAN13Writer().encode("0036000291452", BarcodeFormat.EAN_13, 0, 0), matrix)
        val error = assertThrows(IllegalArgumentException::class.java) { ChannelHandler(6).encode("036000291452", 8, null) }
        // Any other format is refused and named through BarcodeFormats, so 8 reads as EAN_13.
        assertEquals("Can only encode UPC-A, but got EAN_13", error.message)
    }

    @Test
    fun queryParameterValueIsUrlEncoded() {
        val parameters = ArrayList<Any?>()
        // The value is form-encoded: a space becomes + and & becomes %26, giving q=a+b%26c.
        ChannelHandler(parameters, 0).addParameter("q", "a b&c")
        assertEquals(listOf("q=a+b%26c"), parameters)
    }

    @Test
    fun taskSuccessSetsStateOrValue() {
        val controller = StateController()
        // Here onSuccess ignores its result and sets the controller's state to 3.
        ChannelHandler(controller, 10).onSuccess("ignored")
        assertEquals(3, controller.state)
        val state = BooleanState()
        ChannelHandler(state, 0).onSuccess(true)
        assertEquals(true, state.value)
    }

    @Test
    fun keyFromBytesHoldsACopy() {
        val bytes = byteArrayOf(1, 2, 3)
        // The key keeps a copy: changing the array afterwards leaves target equal to the old bytes
        // 1, 2, 3.
        val key = ChannelHandler.fromKeyBytes(bytes, InsecureSecretKeyAccess.get())
        bytes[0] = 9
        assertEquals(14, key.kind)
        assertEquals(Bytes.copyFrom(byteArrayOf(1, 2, 3)), key.target)
        assertThrows(NullPointerException::class.java) { ChannelHandler.fromKeyBytes(bytes, null) }
    }

    @Test
    fun cacheKey() {
        // For "a" and "b" the key is a|T|b|*, with the parts joined by |.
        assertEquals("a|T|b|*", ChannelHandler.buildKey("a", "b"))
    }

    @Test
    fun distanceIsBoundedInKilometres() {
        val origin = Location("test")
        val oneDegreeNorth = Location("test").apply { latitude = 1.0 }
        // One degree of latitude measures between 111.0 and 111.5 km here, so only the larger
        // limit admits it; the limit is in kilometres.
        assertTrue(ChannelHandler.isWithinDistance(111.5, origin, oneDegreeNorth))
        assertFalse(ChannelHandler.isWithinDistance(111.0, origin, oneDegreeNorth))
    }

    /**
     * Wraps both sides in ConditionValue; the expected value or bounds come first, the actual
     * value second.
     */
    private fun matches(operator: Operator, expected: Any?, actual: Any?) =
        ChannelHandler.matchesOperator(operator, ConditionValue(expected), ConditionValue(actual))

    @Test
    fun missingActualMatchesOnlyNotSet() {
        // A null actual satisfies only NotSet; Set needs any actual value at all.
        assertTrue(matches(Operator.NotSet, "x", null))
        assertFalse(matches(Operator.Set, "x", null))
        assertTrue(matches(Operator.Set, "x", "y"))
        assertFalse(matches(Operator.NotSet, "x", "y"))
    }

    @Test
    fun equalsComparesListsAsSetsAndNumbersAcrossText() {
        // Lists compare as sets: duplicates and order are ignored, so [a, a, b] equals [b, a].
        assertTrue(matches(Operator.Equals, listOf("a", "a", "b"), listOf("b", "a")))
        assertFalse(matches(Operator.NotEquals, listOf("a", "b"), listOf("b", "a")))
        assertTrue(matches(Operator.Equals, 5, "5.0"))
        // Text is trimmed before it is parsed, so " 3 " equals 3.0.
        assertTrue(matches(Operator.Equals, " 3 ", 3.0))
        // A list of expected values matches when any item equals the actual one.
        assertTrue(matches(Operator.Equals, listOf(3, "x"), " 3 "))
        assertTrue(matches(Operator.Equals, " Yes ", "yes"))
        assertFalse(matches(Operator.Equals, 5, "five"))
    }

    @Test
    fun rangesAreStrictAndBetweenIsInclusive() {
        // GreaterThan and LessThan are strict and ask whether the actual value lies beyond the
        // expected one.
        assertFalse(matches(Operator.GreaterThan, 5, 5))
        // A one-item list serves as the threshold, and both texts parse, so 5 > 4.
        assertTrue(matches(Operator.GreaterThan, listOf("4"), "5"))
        assertTrue(matches(Operator.LessThan, "6", 5))
        // Between takes [low, high] and includes both ends: 10 and "20" match, while 21 does not.
        assertTrue(matches(Operator.Between, listOf("10", 20), 10))
        assertTrue(matches(Operator.Between, listOf("10", 20), "20"))
        assertFalse(matches(Operator.Between, listOf("10", 20), 21))
        // A bound that does not parse makes Between fail, even for 15, which lies inside the
        // numeric bounds.
        assertFalse(matches(Operator.Between, listOf("ten", 20), 15))
    }

    @Test
    fun containsUsesNormalizedText() {
        // Contains looks for the normalized expected text inside the normalized actual text: "ell"
        // in "hello".
        assertTrue(matches(Operator.Contains, "ELL", " Hello "))
        assertFalse(matches(Operator.NotContains, "ell", "HELLO"))
        assertTrue(matches(Operator.Contains, listOf("b", "c"), listOf("a", "b")))
        assertTrue(matches(Operator.Contains, "B", listOf("a", "b")))
    }

    @Test
    fun messagingStateIsClearedOnceAfterARestore() {
        val preferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        preferences.edit().putString("token", "old").commit()
        // The first construction empties this preferences file, dropping the old token.
        ChannelHandler(context)
        assertTrue(preferences.all.isEmpty())
        preferences.edit().putString("token", "new").commit()
        ChannelHandler(context)
        assertEquals("new", preferences.getString("token", null))
    }

    @Test
    fun routeCallbacksAndLiveSnapshot() {
        val handler = ChannelHandler(29)
        val route = Route()
        @Suppress("UNCHECKED_CAST")
        (handler.target as MutableSet<Any?>).add(route)
        // The snapshot is a read-only view kept in step with the set: the removal below empties
        // it, and adding through it throws.
        val snapshot = handler.snapshot()
        handler.removeCallback(route)
        assertTrue(snapshot.isEmpty())
        assertThrows(UnsupportedOperationException::class.java) { (snapshot as MutableSet<Any?>).add(route) }
    }

    private val ok = BillingResult.newBuilder().setResponseCode(0).setDebugMessage("ok").build()
    private val purchasesChannel = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated"

    @Test
    fun purchaseUpdatesAreSentToTheListener() {
        val received = ArrayList<Any?>()
        // Stands in for the Dart listener, replying [null], the one-item success form.
        messenger.setMessageHandler(purchasesChannel) { buffer, reply ->
            received.add(codec.decodeMessage(buffer))
            reply!!.reply(codec.encodeMessage(arrayListOf(null)))
        }
        val handler = ChannelHandler(SharedHandler(messenger, 0), 0)
        handler.sendPurchasesUpdate(ok, listOf(Purchase("{\"id\":1}", "sig")))
        val billingResult = mapOf("responseCode" to 0, "debugMessage" to "ok")
        val purchases = listOf(mapOf("originalJson" to "{\"id\":1}", "signature" to "sig"))
        // One message arrived: the argument list holding the flattened response, [billingResult
        // map, purchase maps].
        assertEquals(listOf(listOf(listOf(billingResult, purchases))), received)
        // A null purchase list throws before anything is sent, so received still holds one
        // message.
        assertThrows(IllegalStateException::class.java) { handler.sendPurchasesUpdate(ok, null) }
        assertEquals(1, received.size)
    }

    @Test
    fun purchaseUpdateErrorsAreLogged() {
        val handler = ChannelHandler(SharedHandler(messenger, 0), 0)
        // No listener is registered yet, so the messenger replies null and the channel-error line
        // is logged.
        handler.sendPurchasesUpdate(ok, emptyList())
        // Now a three-item reply comes back, and it is logged as an error: bad: rejected null.
        messenger.setMessageHandler(purchasesChannel) { _, reply ->
            reply!!.reply(codec.encodeMessage(arrayListOf("bad", "rejected", null)))
        }
        handler.sendPurchasesUpdate(ok, emptyList())
        val logged = ShadowLog.getLogsForTag("ReplyHandler").map { it.msg }
        assertEquals(2, logged.size)
        assertTrue(logged[0], logged[0].contains("channel-error: Unable to establish connection on channel: '$purchasesChannel'."))
        assertTrue(logged[1], logged[1].startsWith("bad: rejected"))
    }
}
