// Stand-in for Play services' task success listener.
package tasks

interface SuccessListener {
    fun onSuccess(value: Any?)
}
