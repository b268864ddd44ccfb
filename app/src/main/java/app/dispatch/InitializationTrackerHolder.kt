package app.dispatch

import androidx.lifecycle.x_2
import state.InitState

/** Holds the initialization state observers read. */
object InitializationTrackerHolder {
    /** [stateData] holds the current [InitState]. */
    class Tracker {
        @JvmField
        val stateData = x_2(InitState.UNINITIALIZED)
    }
}
