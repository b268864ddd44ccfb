package app.campaign

import app.dispatch3.Task

/** The producer side of [task]: completes it once, with a result, an error or cancellation. */
class CampaignTask {
    val task = Task()

    fun setResult(result: Any?) {
        task.trySet(result, null, false)
    }

    fun setError(error: Exception) {
        task.trySet(null, error, false)
    }

    fun cancel() {
        task.trySet(null, null, true)
    }
}
