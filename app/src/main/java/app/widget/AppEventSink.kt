package app.widget

import android.app.Activity
import android.view.View

/** A view of [activity] that shows the codeless setting bound to it. */
class AppEventSink(val activity: Activity) : View(activity) {
    var bound: Any? = null
        private set

    fun bind(value: Any?) {
        bound = value
        invalidate()
    }
}
