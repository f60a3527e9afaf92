/*
 * Contract for reporting a database result, or an error with its details map.
 */
package database

import java.io.Serializable

interface ResultCallback {
    fun success(serializable: Serializable?)

    fun error(message: String?, map: HashMap<String, Any>?)
}
