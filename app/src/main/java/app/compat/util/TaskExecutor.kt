package app.compat.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs SDK work in order on one background thread, created on first use. */
object TaskExecutor {
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r -> Thread(r, "MinevelWorker").apply { isDaemon = true } }
    }

    @JvmStatic
    fun execute(r: Runnable) {
        executor.execute(r)
    }
}
