/*
 * Gives every ActivityLifecycleCallbacks method an empty body, so a listener overrides only the
 * callbacks it needs; ActivityTracker forwards each of them and also calls onStateChanged.
 */
package runtime

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** A listener of [ActivityTracker]: activity callbacks and foreground/background changes. */
abstract class StateTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * Called from ActivityTracker.updateState only when the state really changes, with the
     * previous value first and the new one second.
     */
    open fun onStateChanged(oldState: AppState, newState: AppState) {}
}
