/*
 * A Boolean slot that stays null until something stores a value.
 */
package billing

class BooleanState {
    @JvmField
    var value: Boolean? = null
}
