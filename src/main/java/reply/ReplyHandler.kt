/*
 * Writes each reply error to the Android log under the tag ReplyHandler.
 */
package reply

import android.util.Log

/** Logs the error replies to the messages the plug-in sends. */
class ReplyHandler(@JvmField val kind: Int) {
    fun error(code: String, message: String?, details: Any?) {
        Log.e("ReplyHandler", "$code: $message $details")
    }
}
