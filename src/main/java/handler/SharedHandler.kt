/*
 * Serves as the mouse cursor channel's method handler, forwarding each call to a replaceable
 * target. It also turns NetworkCapabilities into the transport names used in connectivity events.
 */
package handler

import android.net.NetworkCapabilities
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult
import plugin.platform.bridge.ChannelHandler

/**
 * Holds what its kind needs: the ConnectivityManager of the connectivity check, the BinaryMessenger
 * of purchase updates, or for kind 1 the mouse cursor ChannelHandler. As the mouse cursor channel's
 * handler it hands each call on to the cursor handler set as that ChannelHandler's target, and
 * drops it while none is set.
 */
class SharedHandler(@JvmField val delegate: Any?, @JvmField val kind: Int) : MethodCallHandler {
    /**
     * The target is read afresh on each call, so a handler set later takes effect at once. The
     * delegate must be a ChannelHandler, or the cast throws.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        ((delegate as ChannelHandler).target as MethodCallHandler?)?.onMethodCall(call, result)
    }

    companion object {
        /**
         * The order of this table is the order of the output, whatever order the transports were
         * added in.
         */
        private val TRANSPORTS = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
            NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
            NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
        )

        /** The name of each transport present; ["none"] when none is or capabilities is null. */
        @JvmStatic
        fun connectionTypes(capabilities: NetworkCapabilities?): List<String> {
            val types = TRANSPORTS.filter { capabilities?.hasTransport(it.first) == true }.map { it.second }
            return types.ifEmpty { listOf("none") }
        }
    }
}
