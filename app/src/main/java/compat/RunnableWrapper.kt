package compat

import logging.SdkLogger

/** Kind 1: runs the wrapped runnable on an executor thread, logging what it throws instead of ending the thread. */
class RunnableWrapper(private val kind: Int, private val runnable: Runnable) : Runnable {
    override fun run() {
        try {
            runnable.run()
        } catch (t: Throwable) {
            SdkLogger.error(t, "task %s failed (kind %d)", runnable, kind)
        }
    }
}
