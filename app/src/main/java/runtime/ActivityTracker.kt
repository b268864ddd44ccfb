/*
 * Counts started activities to tell foreground from background, keeps a weak reference to the
 * latest created, started or resumed activity, and forwards every lifecycle callback to registered
 * StateTracker listeners. The first start sets FOREGROUND at once; when the count falls to zero
 * the toBackground task is posted with a delay, and a start before it runs cancels it, so a quick
 * switch between activities does not change the state. initialize must register the shared
 * instance with the Application before callbacks arrive, and listeners hear of a state change only
 * when the value really differs.
 */
package runtime

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.cache.DispatchTask
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import threading.ThreadUtils

/**
 * Follows the app's activities: the current one, and the app state (foreground while an activity
 * is started; background a short while after the last one stops). Activity callbacks and state
 * changes are handed to the registered listeners.
 */
class ActivityTracker() : Application.ActivityLifecycleCallbacks {
    /** A tracker the SDK registers itself (kind 1). */
    constructor(context: Context, kind: Int) : this()

    /**
     * Starts as BACKGROUND until initialize sets the caller's initial state; getAndSet on it lets
     * updateState compare old and new in one step.
     */
    @JvmField
    val state: AtomicReference<AppState> = AtomicReference(AppState.BACKGROUND)
    val current get() = state

    @JvmField
    var activityRef: WeakReference<Activity>? = null

    val listeners: MutableList<StateTracker> = CopyOnWriteArrayList()

    /**
     * Changed only in the start and stop callbacks, which Android delivers on the main thread, and
     * reset to 0 in initialize.
     */
    private var started = 0
    private val toBackground = DispatchTask(payload = this, kind = 26)

    fun state(): ActivityTracker = this
    fun current(): ActivityTracker = this
    fun getObserver(): ActivityTracker = this

    /**
     * A listener already in the list is not added again, so it gets each callback once.
     */
    fun addListener(l: StateTracker) {
        if (!listeners.contains(l)) listeners.add(l)
    }

    fun register(l: StateTracker) = addListener(l)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityRef = WeakReference(activity)
        listeners.forEach { it.onActivityCreated(activity, savedInstanceState) }
    }

    override fun onActivityStarted(activity: Activity) {
        activityRef = WeakReference(activity)
        ThreadUtils.removeCallbacks(toBackground)
        // Cancelling the pending task first means a stop followed by a start within
        // BACKGROUND_DELAY_MS leaves the state FOREGROUND; only the step from 0 to 1 calls
        // updateState.
        if (++started == 1) updateState(this, AppState.FOREGROUND)
        listeners.forEach { it.onActivityStarted(activity) }
    }

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        listeners.forEach { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        listeners.forEach { it.onActivityPaused(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        // The started > 0 check keeps the count from going negative on a stop with no matching
        // start; e.g. going from 2 to 1 posts nothing, and going from 1 to 0 posts the task to run
        // after 700 ms.
        if (started > 0 && --started == 0) ThreadUtils.postDelayed(toBackground, BACKGROUND_DELAY_MS)
        listeners.forEach { it.onActivityStopped(activity) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        listeners.forEach { it.onActivitySaveInstanceState(activity, outState) }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only if it still points at this activity, so destroying an older activity keeps
        // the reference to the current one.
        if (activityRef?.get() === activity) activityRef = null
        listeners.forEach { it.onActivityDestroyed(activity) }
    }

    companion object {
        /** How long after the last activity stops the app counts as in the background. */
        const val BACKGROUND_DELAY_MS = 700L

        @JvmField
        val instance: ActivityTracker = ActivityTracker()

        val lifecycle get() = instance

        /**
         * The Application last registered; compared by identity, so further initialize calls with
         * the same app do nothing.
         */
        private var registered: Application? = null

        @JvmStatic
        fun getInstance(): ActivityTracker = instance

        /** Registers the tracker with the application once, starting from [initial]. */
        @JvmStatic
        @Synchronized
        fun initialize(app: Application, initial: AppState) {
            if (registered === app) return
            registered = app
            // A different Application passes the check above, resets the count and state, and
            // registers the same shared instance as well.
            instance.started = 0
            instance.state.set(initial)
            app.registerActivityLifecycleCallbacks(instance)
        }

        @JvmStatic
        fun updateState(tracker: ActivityTracker, newState: AppState) {
            // Listeners are told only on a real change; e.g. setting FOREGROUND while already
            // FOREGROUND notifies nobody.
            val old = tracker.state.getAndSet(newState)
            if (old != newState) tracker.listeners.forEach { it.onStateChanged(old, newState) }
        }

        @JvmStatic
        fun onStateChanged(app: Application, newState: AppState) {
            // For an app already registered, initialize returns at once and updateState makes the
            // change; for a new app initialize already sets newState, so updateState sees no
            // change and notifies nobody.
            initialize(app, newState)
            updateState(instance, newState)
        }
    }
}
