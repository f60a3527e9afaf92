// Stand-in for the Flutter engine's activity binding: it keeps the listeners added to it.
package embedding

import activity.ResultListener
import android.app.Activity

class ActivityBinding(@JvmField val activity: Activity) {
    @JvmField
    val listeners = ArrayList<ResultListener?>()

    /**
     * Only stores the listener; unlike the Flutter engine, this stub never passes activity results
     * on to it.
     */
    fun addResultListener(listener: ResultListener?) {
        listeners.add(listener)
    }
}
