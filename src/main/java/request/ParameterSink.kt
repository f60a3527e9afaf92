/*
 * Contract for adding one key and value to a request.
 */
package request

interface ParameterSink {
    fun addParameter(key: String?, value: String)
}
