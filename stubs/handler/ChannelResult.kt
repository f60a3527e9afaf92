// Stand-in for the Flutter engine's method call result, the one a channel hands its handler.
package handler

import channel.MethodResult

interface ChannelResult : MethodResult {
    fun notImplemented()
}
