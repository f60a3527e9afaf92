/*
 * Contract for anything that hands back one held value.
 */
package callback

interface Callback {
    fun get(): Any?
}
