// Stand-in for the Flutter engine's spell check handler; the engine hands one in.
package io.flutter.plugin.editing

import handler.ChannelResult

fun interface SpellCheckHandler {
    fun initiateSpellCheck(locale: String, text: String, result: ChannelResult)
}
