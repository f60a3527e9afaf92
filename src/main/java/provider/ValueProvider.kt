/*
 * Contract for supplying one value on demand.
 */
package provider

interface ValueProvider {
    fun provide(): Any?
}
