package handlers

import android.app.Activity
import app.compat.util.SdkCoordinator

/** Kind 14: processes the activity's intent again after a failed try. */
class RetryRunnable(private val kind: Int, private val coordinator: SdkCoordinator, private val activity: Activity) : Runnable {
    override fun run() {
        when (kind) {
            14 -> coordinator.processActivityIntent(activity)
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
