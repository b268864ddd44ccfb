package common

import java.util.concurrent.ExecutorService

/** Queued last on an executor; kind 23 shuts it down once the tasks before it have run. */
class CloseTask(private val queue: ExecutorService, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            23 -> queue.shutdown()
        }
    }
}
