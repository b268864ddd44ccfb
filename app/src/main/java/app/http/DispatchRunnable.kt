/*
 * Drives a ResultDispatcher's queue on the calling thread; kinds other than 0 throw.
 */
package app.http

import android.util.Log

/** Kind 0: the ResultDispatcher's worker, running the queued requests one after another. */
class DispatchRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val dispatcher = target as ResultDispatcher
                while (true) {
                    val item = try {
                        // take blocks until an item arrives; an interrupt is the only way out of
                        // the loop.
                        dispatcher.queue.take()
                    } catch (e: InterruptedException) {
                        return
                    }
                    // A failing item, including one that is not a Runnable, is only logged, and
                    // the loop goes on.
                    try {
                        (item as Runnable).run()
                    } catch (e: Throwable) {
                        Log.e(ResultDispatcher.TAG, "Failed to run request.", e)
                    }
                }
            }
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
