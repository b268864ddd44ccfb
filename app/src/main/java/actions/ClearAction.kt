package actions

import app.compat.util.AppFlushHelper

/** Kind 3: the app went to the background; crash reports still queued are dropped until the next foreground. */
class ClearAction(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> AppFlushHelper.clear()
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
