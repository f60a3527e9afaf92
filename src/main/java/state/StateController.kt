/*
 * Holds an integer state, zero at first, that can be set directly or through setState.
 */
package state

class StateController {
    @JvmField
    var state: Int = 0

    fun setState(state: Int) {
        this.state = state
    }
}
