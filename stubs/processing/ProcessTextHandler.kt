// Stand-in for the Flutter engine's text processing handler; the engine hands one in.
package processing

import handler.ChannelResult

interface ProcessTextHandler {
    fun processTextAction(id: String, text: String, readOnly: Boolean, result: ChannelResult)

    fun queryTextActions(): Map<String, String>
}
