package app.compat.util

import android.content.Context
import condition.ConditionEvaluator

/** Kind 0: fetches and stores the push tokens of the registered push services. */
class FcmTokenLogger(private val context: Context, private val kind: Int) {
    fun execute() {
        when (kind) {
            0 -> ConditionEvaluator.evaluate(context)
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
