/*
 * Passes a finished Task's outcome on to a CampaignTask, checking cancellation, then error, then
 * result; any kind other than 0 does nothing.
 */
package app.dispatch3

import app.campaign.CampaignTask

/** Kind 0 passes a finished task's outcome on to [source]. */
class TaskCompletionAction(private val source: CampaignTask, private val kind: Int) : TaskFunction {
    override fun continueWithTask(task: Task): Any? {
        run(task)
        // The task returned by continueWith or continueWithTask for this function therefore
        // completes with a null result.
        return null
    }

    fun run(task: Task) {
        if (kind != 0) return
        when {
            task.isCancelled -> source.cancel()
            task.isFaulted -> source.setError(task.error!!)
            else -> source.setResult(task.result)
        }
    }
}
