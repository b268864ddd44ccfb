package app.dispatch3

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object TaskExecutors {
    /** Background threads for continuations that may block. */
    @JvmField
    val defaultExecutor: Executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "task-continuation").apply { isDaemon = true }
    }
}
