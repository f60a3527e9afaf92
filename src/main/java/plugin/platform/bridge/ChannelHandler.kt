/*
 * Bundles many platform callbacks into one class whose instances each play a single role, picked
 * by the kind number and the object held in target: a handler for process-text, spell-check and
 * connectivity channel calls, a barcode writer, a URL parameter collector, a preference store, an
 * event-stream bridge and a purchase-update sender. Most interface methods cast target to the type
 * they expect and forward to it, so calling a method outside an instance's role fails with
 * ClassCastException. The companion object holds stateless helpers: a distance check and a set of
 * condition matchers in which matchesOperator dispatches to the range, equality and substring
 * matchers, and equality falls back to containsMatchingValue for lists.
 */
package plugin.platform.bridge

import activity.ActivityHost
import activity.ResultListener
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.util.Log
import androidx.core.content.ContextCompat
import barcode.BarcodeFormats
import barcode.Writer
import com.android.billingclient.api.BillingResult
import billing.BooleanState
import callback.Callback
import channel.BasicMessageChannel
import channel.BinaryMessageHandler
import channel.BinaryMessenger
import channel.DartExecutor
import channel.EventSink
import channel.JsonMessageCodec
import channel.MessageDecoder
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodChannel
import channel.MethodResult
import channel.StandardMethodCodec
import channel.StreamHandler
import channels.ProcessTextChannel
import com.google.android.gms.common.ValueHolder
import com.google.android.gms.tasks.OnSuccessListener
import condition.ConditionValue
import condition.Operator
import connectivity.ConnectivityPlugin
import database.ResultCallback
import embedding.ActivityBinding
import encoder.Ean13Writer
import handler.ChannelResult
import handler.SharedHandler
import com.google.crypto.tink.SecretKeyAccess
import listener.CompletionListener
import com.google.zxing.common.BitMatrix
import messenger.BinaryReply
import org.chromium.net.FileChannelProvider
import pigeon.MessagesCodec
import pigeon.PlatformPurchasesResponse
import provider.ValueProvider
import replies.ChannelReply
import reply.ReplyHandler
import request.ParameterSink
import route.Route
import spellcheck.SpellCheckChannel
import state.StateController
import translation.Translator
import com.google.crypto.tink.util.Bytes
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Collections
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One class implements every interface, but each instance only supports the methods that match its
 * kind and target. Constructors fix kind once; only target can change later.
 */
class ChannelHandler : MethodCallHandler,
    ResultCallback,
    ValueProvider,
    StreamHandler,
    Writer,
    ParameterSink,
    ActivityHost,
    OnSuccessListener<Any?>,
    FileChannelProvider,
    CompletionListener,
    BinaryMessageHandler,
    Callback {

    /**
     * The object every forwarding method casts and delegates to, such as a channel, a set, a
     * SharedPreferences, an ArrayList or a MethodResult. It can stay null, as in the mouse-cursor
     * constructor.
     */
    @JvmField
    var target: Any? = null

    /**
     * Chooses the branch taken in onMethodCall and onSuccess. The other methods ignore it and rely
     * on the type of target instead.
     */
    @JvmField
    val kind: Int

    constructor(target: Any?, kind: Int) {
        this.target = target
        this.kind = kind
    }

    /**
     * Builds the target from kind alone. Kind 6 gets an Ean13Writer for encode, kind 29 gets a
     * LinkedHashSet for removeCallback, and any other kind gets a HashSet. Both sets work with
     * snapshot, since LinkedHashSet extends HashSet.
     */
    constructor(kind: Int) : this(kotlin.run {
        when (kind) {
            6 -> Ean13Writer(0)
            29 -> LinkedHashSet<Any?>()
            else -> HashSet<Any?>()
        }
    }, kind)

    constructor(messenger: DartExecutor) {
        // target stays null here. The channel keeps a SharedHandler that wraps this instance, so
        // the instance needs no reference to the channel.
        this.kind = 2
        MethodChannel(messenger, "flutter/mousecursor", StandardMethodCodec.INSTANCE, null)
            .setMethodCallHandler(SharedHandler(this, 1))
    }

    constructor(messenger: BinaryMessenger) {
        // Only stores the key-event channel in target. No handler is registered, so this instance
        // sends messages and does not receive them.
        this.kind = 1
        this.target = BasicMessageChannel(messenger, "flutter/keyevent", JsonMessageCodec.INSTANCE, null)
    }

    // Clears the stored state when the marker file is missing, i.e. after the app was restored.
    constructor(context: Context) {
        this.kind = 16
        // Stored as target so that clearPreferences, which runs under the same monitor as the read
        // below, can wipe these preferences.
        val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        this.target = sharedPreferences
        // The marker sits in the no-backup directory, so a backup restore can bring back the
        // preferences without bringing back the marker.
        val file = File(ContextCompat.getNoBackupFilesDir(context), "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                // createNewFile returns true only for the call that actually creates the marker,
                // so the clear runs at most once while the marker is missing. On a fresh install
                // the preferences are empty and nothing is cleared.
                if (file.createNewFile()) {
                    // Locks on this, the monitor that @Synchronized clearPreferences also uses, so
                    // the emptiness check does not overlap a clear.
                    val empty = synchronized(this) {
                        sharedPreferences.all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        clearPreferences()
                    }
                }
            } catch (e: IOException) {
                // A failure to create the marker leaves the stored preferences untouched and is
                // logged only when debug logging is enabled.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Kind 3 serves process-text calls and kind 4 serves spell-check calls. Every other kind
        // treats target as a SharedHandler that wraps a ConnectivityManager.
        when (this.kind) {
            3 -> {
                val channel = this.target as ProcessTextChannel
                if (channel.handler != null) {
                    val method = call.method
                    val arguments = call.arguments
                    if (method == "ProcessText.processTextAction") {
                        try {
                            // Arguments must be a list of action id, text and read-only flag, in
                            // that order. Only IllegalStateException becomes an error reply; a
                            // list of the wrong shape throws out of this method instead.
                            val list = arguments as ArrayList<*>
                            val actionId = list[0] as String
                            val text = list[1] as String
                            val readOnly = list[2] as Boolean
                            channel.handler.processTextAction(
                                actionId,
                                text,
                                readOnly,
                                result as ChannelResult
                            )
                        } catch (e: IllegalStateException) {
                            (result as ChannelResult).error("error", e.message, null)
                        }
                    } else if (method == "ProcessText.queryTextActions") {
                        try {
                            // The handler's map of available actions is sent back as the success
                            // value.
                            val map = channel.handler.queryTextActions()
                            (result as ChannelResult).success(map)
                        } catch (e: IllegalStateException) {
                            (result as ChannelResult).error("error", e.message, null)
                        }
                    } else {
                        (result as ChannelResult).notImplemented()
                    }
                }
                return
            }

            4 -> {
                val channel = this.target as SpellCheckChannel
                if (channel.handler != null) {
                    val method = call.method
                    val arguments = call.arguments
                    if (method == "SpellCheck.initiateSpellCheck") {
                        try {
                            // Expects a locale string and then the text. The handler receives the
                            // result and replies through it itself.
                            val list = arguments as ArrayList<*>
                            val locale = list[0] as String
                            val text = list[1] as String
                            channel.handler.initiateSpellCheck(locale, text, result as ChannelResult)
                        } catch (e: IllegalStateException) {
                            (result as ChannelResult).error("error", e.message, null)
                        }
                    } else {
                        (result as ChannelResult).notImplemented()
                    }
                }
                return
            }

            else -> {
                if (call.method == "check") {
                    // Asks for the capabilities of the currently active network. connectionTypes
                    // turns them into the list sent back as the success value.
                    val connectivityManager = (this.target as SharedHandler).delegate as ConnectivityManager
                    val types = SharedHandler.connectionTypes(
                        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    )
                    (result as ChannelResult).success(types)
                } else {
                    (result as ChannelResult).notImplemented()
                }
                return
            }
        }
    }

    override fun addResultListener(listener: ResultListener?) {
        (target as ActivityBinding).addResultListener(listener)
    }

    override fun provide(): Any? {
        return (target as ValueHolder).value
    }

    /**
     * Shares the receiver's eventSink field with onListen: listening installs the sink and
     * cancelling sets it back to null.
     */
    override fun onCancel() {
        (target as ConnectivityPlugin).receiver.eventSink = null
    }

    override fun success(serializable: Serializable?) {
        (target as MethodResult).success(serializable)
    }

    override fun getActivity(): Activity {
        return (target as ActivityBinding).activity
    }

    override fun onMessage(buffer: ByteBuffer?, reply: BinaryReply?) {
        MessageDecoder.decode(buffer)
        target as DartExecutor
    }

    /**
     * Every error is reported with the fixed code "sqlite_error". The message and the detail map
     * are passed through unchanged.
     */
    override fun error(message: String?, map: HashMap<String, Any>?) {
        (target as MethodResult).error("sqlite_error", message, map)
    }

    override fun get(): Any? {
        return target
    }

    @Throws(FileNotFoundException::class)
    override fun getChannel(): FileChannel {
        // Opens a new FileInputStream on each call. If the file held in target does not exist, it
        // throws FileNotFoundException.
        return FileInputStream(target as File).channel
    }

    override fun onListen(sink: EventSink?) {
        (target as ConnectivityPlugin).receiver.eventSink = sink
    }

    override fun encode(contents: String?, format: Int, hints: EnumMap<*, *>?): BitMatrix {
        // Any format other than 15 is rejected, and the message includes the name BarcodeFormats
        // gives that format.
        if (format != 15) {
            throw IllegalArgumentException(
                "Can only encode UPC-A, but got ".plus(
                    BarcodeFormats.name(format)
                )
            )
        }
        // Prefixes a zero and hands the result to the wrapped writer with format 8. For example,
        // "036000291452" becomes "0036000291452", the 13-digit form.
        return (target as Ean13Writer).encode("0".plus(contents), 8, hints)
    }

    override fun addParameter(key: String?, value: String) {
        // Produces key=value with only the value URL-encoded as UTF-8. For example, key "q" with
        // value "a b" gives "q=a+b". A null key prints as "null".
        val str = String.format(
            Locale.US,
            "%s=%s",
            key,
            URLEncoder.encode(value, "UTF-8")
        )
        (target as java.util.ArrayList<Any?>).add(str)
    }

    override fun onSuccess(value: Any?) {
        // Kind 10 ignores the value and sets state 3. Any other kind stores the value, which must
        // be a Boolean or null or the cast throws.
        when (kind) {
            10 -> {
                (this.target as StateController).setState(3)
            }

            else -> {
                (this.target as BooleanState).value = value as Boolean?
            }
        }
    }

    companion object {

        @JvmField
        @Volatile
        var instance: ChannelHandler? = null

        @JvmStatic
        fun fromKeyBytes(bytes: ByteArray?, access: SecretKeyAccess?): ChannelHandler {
            // A null access object is rejected before the bytes are read. The result is a kind-14
            // instance that holds the Bytes as its target.
            if (access == null) {
                throw NullPointerException("SecretKeyAccess required")
            }
            return ChannelHandler(Bytes.copyFrom(bytes), 14)
        }

        @JvmStatic
        fun buildKey(s: String?, s1: String?): String {
            // For example, buildKey("a", "b") gives "a|T|b|*". A null part is written as "null".
            return s.plus("|T|").plus(s1).plus("|*")
        }

        // Haversine distance; 12756.4 is the Earth's diameter in kilometres.
        @JvmStatic
        fun isWithinDistance(maxDistance: Double, location: Location, actual: Location): Boolean {
            // Both latitudes are in radians for the cosine term, and the deltas are converted from
            // degree differences. Example: two points one degree of latitude apart give dLat ≈
            // 0.017453, haversine ≈ 7.615e-5 and about 111.3 km, so maxDistance is in kilometres.
            // The comparison includes the boundary.
            val lat1 = location.getLatitude() * (Math.PI / 180.0)
            val lat2 = actual.getLatitude() * (Math.PI / 180.0)
            val dLat = (actual.getLatitude() - location.getLatitude()) * (Math.PI / 180)
            val dLng = (actual.getLongitude() - location.getLongitude()) * (Math.PI / 180)
            val sinHalfLat = sin(dLat / 2.0)
            val sinHalfLng = sin(dLng / 2.0)
            val haversine = cos(lat1) * cos(lat2) * sinHalfLng * sinHalfLng + sinHalfLat * sinHalfLat
            return atan2(sqrt(haversine), sqrt(1.0 - haversine)) * 12756.4 <= maxDistance
        }

        @JvmStatic
        fun matchesOperator(
            comparison: Operator,
            expected: ConditionValue,
            actual: ConditionValue,
        ): Boolean {
            // A value with no raw content only matches the NotSet operator and fails every other
            // operator.
            if (actual.raw == null) {
                return comparison == Operator.NotSet
            }
            // Dispatches on the operator's position in its enum. Ordinal 0 is a strict
            // greater-than and 2 is a strict less-than, 1 and 5 are equality and its negation, 3
            // and 8 are the substring test and its negation, 6 always matches and 7 never does.
            return when (comparison.ordinal) {
                0 -> matchesRange(expected, actual, false)
                1 -> matchesEquals(expected, actual)
                2 -> matchesRange(expected, actual, true)
                3 -> matchesStringCondition(expected, actual)
                4 -> {
                    val values = expected.values
                    // The inclusive-range case needs at least two expected values. Any values
                    // after the second are ignored.
                    if (values == null || values.size < 2) {
                        false
                    } else {
                        val firstTwo = values.take(2)
                        val coerced = firstTwo.map { element ->
                            when (element) {
                                is String -> element.toDoubleOrNull()
                                is Number -> element.toDouble()
                                else -> null
                            }
                        }
                        // If either bound is neither a number nor a numeric string, the range case
                        // fails. For example, bounds ["1", 5] with an actual value of 3 match, and
                        // bounds ["x", 5] never match.
                        if (coerced.contains(null)) false
                        else {
                            val actualNum: Double = when {
                                actual.number != null -> actual.number.toDouble()
                                else -> actual.text?.toDoubleOrNull() ?: return false
                            }
                            val low = coerced[0]!!
                            val high = coerced[1]!!
                            low <= actualNum && actualNum <= high
                        }
                    }
                }

                5 -> !matchesEquals(expected, actual)
                6 -> true
                7 -> false
                8 -> !matchesStringCondition(expected, actual)
                else -> throw NoWhenBranchMatchedException()
            }
        }

        @JvmStatic
        fun matchesEquals(expected: ConditionValue, actual: ConditionValue): Boolean {
            val isList = expected.isList()
            val expectedItems = expected.items
            val actualItems = actual.items
            // When both sides are lists, they are compared as sets, so order and duplicates are
            // ignored: [a, b, a] equals [b, a].
            if (isList && actual.isList()) {
                return expectedItems!!.toHashSet() == actualItems!!.toHashSet()
            }
            // When only one side is a list, the other side's raw value is looked up in it by
            // containsMatchingValue.
            if (actual.isList()) {
                return containsMatchingValue(actualItems!!, expected.raw)
            }
            if (expected.isList()) {
                return containsMatchingValue(expectedItems!!, actual.raw)
            }
            val expectedNumber = expected.number
            // A numeric expected value is compared as a Double, so 5 matches an actual 5.0 or an
            // actual whose normalized text parses to 5.0. Unparsable actual text gives false.
            if (expectedNumber != null) {
                val actualNum: Double = actual.number?.toDouble()
                    ?: actual.normalizedText?.toDoubleOrNull()
                    ?: return false
                return expectedNumber.toDouble() == actualNum
            }
            val expectedNormalized = expected.normalizedText
            val actualNumber = actual.number
            // A numeric actual value against a textual expected value succeeds only if the
            // expected normalized text parses to the same Double.
            if (actualNumber != null) {
                val parsed = expectedNormalized?.toDoubleOrNull() ?: return false
                return actualNumber.toDouble() == parsed
            }
            if (actual.text != null) {
                return expectedNormalized == actual.normalizedText
            }
            return false
        }

        @JvmStatic
        fun matchesRange(
            expected: ConditionValue,
            actual: ConditionValue,
            lessThan: Boolean,
        ): Boolean {
            // The actual value must be numeric or parse as a number, otherwise the comparison
            // fails before any threshold is read.
            val actualNum: Double = when {
                actual.number != null -> actual.number.toDouble()

                actual.text != null -> actual.text.toDoubleOrNull() ?: return false

                else -> return false
            }
            // The first entry of the expected values takes priority as the threshold. Example:
            // values ["10"] with actual 12 and lessThan false gives 12 > 10, true. If the first
            // entry is not numeric, expected.number and then expected.text are used instead.
            val values = expected.values
            if (values != null) {
                val first = values.firstOrNull()
                if (first != null) {
                    val threshold: Double? = when {
                        first is String -> first.toDoubleOrNull()
                        first is Number -> first.toDouble()
                        else -> null
                    }
                    if (threshold != null) {
                        return if (lessThan) actualNum < threshold else actualNum > threshold
                    }
                }
            }
            val expectedNumber = expected.number
            val filterValue: Double = when {
                expectedNumber != null -> expectedNumber.toDouble()

                else -> expected.text?.toDoubleOrNull() ?: return false
            }
            return if (lessThan) actualNum < filterValue else actualNum > filterValue
        }

        @JvmStatic
        fun matchesStringCondition(expected: ConditionValue, actual: ConditionValue): Boolean {
            val filterValue = expected.normalizedText
            val expectedText = expected.text
            val actualNormalized = actual.normalizedText
            val actualText = actual.text
            // The branches are tried in order, so two plain texts never reach the list branches.
            // The substring checks are case-sensitive and rely on normalizedText being present
            // whenever text is.
            return when {
                actualText != null && expectedText != null ->
                    actualNormalized!!.contains(filterValue!!, false)

                // An expected list matches a text if any of its string items occurs inside the
                // actual normalized text. Non-string items are skipped.
                expected.isList() && actualText != null -> {
                    expected.items!!.asSequence()
                        .mapNotNull { element ->
                            if (element is String) element
                            else null
                        }
                        .any { item ->
                            actualNormalized!!.contains(item, false)
                        }
                }

                // Two lists match when they share at least one string exactly.
                expected.isList() && actual.isList() -> {
                    val actualSet: Set<String?> = actual.items!!.mapNotNull { element ->
                        if (element is String) element
                        else null
                    }.toSet()
                    expected.items!!.mapNotNull { element ->
                        if (element is String) element
                        else null
                    }.any { item ->
                        actualSet.contains(item)
                    }
                }

                // An actual list matches an expected text only if it contains the expected
                // normalized text as a whole element.
                actual.isList() && expectedText != null -> {
                    val actualSet: Set<String?> = actual.items!!.mapNotNull { element ->
                        if (element is String) element
                        else null
                    }.toSet()
                    actualSet.contains(filterValue)
                }

                else -> false
            }
        }

        @JvmStatic
        fun containsMatchingValue(
            list: ArrayList<*>,
            candidate: Any?,
        ): Boolean {
            // For a string candidate, the list's strings are compared as they stand against the
            // trimmed, lower-cased candidate. Only if none matches are the list's numbers compared
            // with the candidate parsed as a Double. Example: ["yes", 3] with " 3 " fails the
            // string check and then matches 3.0.
            if (candidate is String) {
                val any = list.asSequence().mapNotNull { element ->
                    if (element is String) element
                    else null
                }.any { str ->
                    val normalized = candidate.trim().lowercase(Locale.ROOT)
                    str == normalized
                }
                val any2 = !any && list.asSequence().mapNotNull { element ->
                    if (element is Number) element.toDouble()
                    else null
                }.any { value ->
                    val parse = candidate.trim().lowercase(Locale.ROOT).toDoubleOrNull()
                        ?: return@any false
                    value == parse
                }
                return any || any2
            }
            // For a numeric candidate, a list number with an equal Double matches, and so does a
            // string that parses to it after trimming: 2 matches "2.0 ".
            if (candidate is Number) {
                val numeric: Double = candidate.toDouble()
                return list.asSequence().mapNotNull { element ->
                    if (element is Number) element.toDouble()
                    else null
                }.any { value -> value == numeric } || list.asSequence().mapNotNull { element ->
                    if (element is String) element
                    else null
                }.any { str ->
                    str.trim().lowercase(Locale.ROOT).toDoubleOrNull() == numeric
                }
            }
            // A Boolean candidate only matches the exact strings "true" or "false". Boolean
            // elements in the list are not considered, and candidates of any other type never
            // match.
            if (candidate is Boolean) {
                return list.asSequence()
                    .mapNotNull { element ->
                        if (element is String) element
                        else null
                    }.any { str ->
                        str == candidate.toString()
                    }
            }
            return false
        }
    }

    @Synchronized
    fun clearPreferences() {
        (target as SharedPreferences).edit().clear().commit()
    }

    @Synchronized
    fun removeCallback(route: Route) {
        (target as LinkedHashSet<Any?>).remove(route)
    }

    /**
     * Returns a read-only view backed by the set, not a copy, so later changes to the set show
     * through the returned view.
     */
    fun snapshot(): Set<Any?> {
        synchronized(target as java.util.HashSet<Any?>) {
            return java.util.Collections.unmodifiableSet(target as java.util.HashSet<Any?>)
        }
    }

    fun sendPurchasesUpdate(billingResult: BillingResult, list: List<Any>?) {
        val platformResult = Translator.fromBillingResult(billingResult)
        val purchases = Translator.fromPurchaseList(list)
        val response = PlatformPurchasesResponse()
        response.billingResult = platformResult
        // The check runs before anything is sent, so a null translated purchase list throws and no
        // message goes out on the channel.
        if (purchases == null) {
            throw IllegalStateException("Nonnull field \"purchases\" is null.")
        }
        response.purchases = purchases
        // target must be a SharedHandler whose delegate is the messenger. A new channel object is
        // built on every call.
        val messenger = (target as SharedHandler).delegate as BinaryMessenger
        val channel = BasicMessageChannel(
            messenger,
            "dev.flutter.pigeon." +
                    "in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated",
            MessagesCodec.INSTANCE,
            null
        )
        // The response is sent as the only element of an argument list. The ChannelReply is given
        // the same channel name and handles whatever comes back.
        channel.send(
            ArrayList(Collections.singletonList(response)),
            ChannelReply(
                ReplyHandler(27),
                "dev.flutter.pigeon." +
                        "in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated",
                4
            )
        )
    }
}
