/*
 * Binds a JobQueue to the scheduler: start stores the parameters under lock and runs a
 * NotificationTask on the thread pool; stop cancels it and clears them.
 */
package app.job

import android.app.job.JobParameters
import android.app.job.JobServiceEngine
import android.os.AsyncTask
import app.compat.util.NotificationTask
import work.JobQueue

/** Takes the scheduler's job for [service] and starts draining its work. */
class JobEngine(@JvmField val service: JobQueue) : JobServiceEngine(service) {
    @JvmField
    val lock = Any()

    @JvmField
    var parameters: JobParameters? = null

    private var task: NotificationTask? = null

    override fun onStartJob(params: JobParameters): Boolean {
        synchronized(lock) {
            parameters = params
        }
        val task = NotificationTask(service, 2)
        this.task = task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        // True tells the system the work goes on after this returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel(false)
        synchronized(lock) {
            // Once this is cleared, WorkQueue.dequeue returns null.
            parameters = null
        }
        return true
    }
}
