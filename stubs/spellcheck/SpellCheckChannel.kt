// Stand-in for the Flutter engine's spell check channel, holding the handler the engine gives it.
package spellcheck

import io.flutter.plugin.editing.SpellCheckHandler

class SpellCheckChannel(@JvmField val handler: SpellCheckHandler?)
