package app.thread

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One event-loop thread: tasks run in order, one at a time. */
object Threads {
    @Volatile
    private var loopThread: Thread? = null

    private val loop: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "EventThread").apply {
            isDaemon = true
            loopThread = this
        }
    }

    @JvmStatic
    fun isCurrent(): Boolean = Thread.currentThread() === loopThread

    /** Runs now when already on the loop thread, else queues. */
    @JvmStatic
    fun execute(r: Runnable) {
        if (isCurrent()) r.run() else loop.execute(r)
    }

    @JvmStatic
    fun exec(r: Runnable) = execute(r)

    /** Always queues, also from the loop thread. */
    @JvmStatic
    fun schedule(r: Runnable) {
        loop.execute(r)
    }

    @JvmStatic
    fun nextTick(r: Runnable) = schedule(r)
}
