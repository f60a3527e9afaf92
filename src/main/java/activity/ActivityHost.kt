/*
 * Gives plug-in code the host activity and a way to register result listeners.
 */
package activity

import android.app.Activity

interface ActivityHost {
    fun addResultListener(listener: ResultListener?)

    fun getActivity(): Activity
}
