package notify

import bridge.BridgeError
import callbacks.AsyncResultCallback

/**
 * One callback step, run on the UI thread: kind 0 / 1 report a missing RMN event / api config,
 * kinds 2-5 finish the call, kinds 24-26 start it. A null callback is skipped.
 */
class NotifyRunnable(private val kind: Int, private val callback: AsyncResultCallback?) : Runnable {
    constructor(callback: AsyncResultCallback?, kind: Int) : this(kind, callback)

    override fun run() {
        val cb = callback ?: return
        when (kind) {
            0 -> cb.onError(BridgeError.ModuleNotInitialized, "rmn event config not found", null)
            1 -> cb.onError(BridgeError.ModuleNotInitialized, "rmn api config not found", null)
            2, 3, 4, 5 -> cb.onFinish()
            24, 25, 26 -> cb.onStart()
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
