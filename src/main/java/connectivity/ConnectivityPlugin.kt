/*
 * Pushes the device's connection types to an event sink on every default-network change. The
 * constructor registers the Receiver with the ConnectivityManager at once. Nothing is sent until
 * eventSink is set, and sending stops when it is set back to null.
 */
package connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import channel.EventSink
import handler.SharedHandler

class ConnectivityPlugin(connectivityManager: ConnectivityManager) {
    @JvmField
    val receiver = Receiver()

    init {
        connectivityManager.registerDefaultNetworkCallback(receiver)
    }

    /** Sends the connection types of each network change to the sink while one is set. */
    class Receiver : ConnectivityManager.NetworkCallback() {
        @JvmField
        @Volatile
        var eventSink: EventSink? = null

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            eventSink?.success(SharedHandler.connectionTypes(capabilities))
        }

        override fun onLost(network: Network) {
            eventSink?.success(SharedHandler.connectionTypes(null))
        }
    }
}
