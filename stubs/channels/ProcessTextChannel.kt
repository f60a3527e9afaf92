// Stand-in for the Flutter engine's text processing channel, holding the handler the engine gives it.
package channels

import processing.ProcessTextHandler

class ProcessTextChannel(@JvmField val handler: ProcessTextHandler?)
