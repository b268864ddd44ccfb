package appsflyer

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The attribution SDK's task queue: runs a task, then its follow-up action, one at a time. */
class AFj1sSDK(private val executor: ExecutorService = Executors.newSingleThreadExecutor()) {
    fun submit(task: AFi1aSDK, then: Runnable) {
        executor.execute {
            task.execute()
            then.run()
        }
    }

    companion object {
        @JvmStatic
        fun d(queue: AFj1sSDK, task: AFi1aSDK, then: Runnable) = queue.submit(task, then)
    }
}
