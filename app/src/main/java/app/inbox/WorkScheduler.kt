package app.inbox

import condition.ConditionEvaluator
import app.compat.util.SdkCoordinator
import android.content.Context

/**
 * Holds the coordinator for the given context; the companion keeps a shared slot and lock.
 */
class WorkScheduler(context: Context) {
    val workManager = SdkCoordinator.getInstance(context)

    companion object {
        var instance: WorkScheduler? = null
        val lock = ConditionEvaluator(21)
        val conditionEvaluator get() = lock
    }

}
