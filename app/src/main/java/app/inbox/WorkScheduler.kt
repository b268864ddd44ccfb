package app.inbox

import condition.ConditionEvaluator
import app.compat.util.SdkCoordinator
import android.content.Context

/**
 * Holds the coordinator for the given context; the companion keeps a shared slot and the
 * evaluator that readies the SDK before push work.
 */
class WorkScheduler(context: Context) {
    val workManager = SdkCoordinator.getInstance(context)

    companion object {
        var instance: WorkScheduler? = null
        val conditionEvaluator = ConditionEvaluator(21)
    }

}
