package app.events

import app.tracking.EventBatcher
import bridge.BridgeError
import callbacks.AsyncResultCallback
import logging.SdkLogger

/**
 * An HTTP failure callback. Kind 4 reports it to a recommendation callback; kind 7 is a failed
 * profile upload of an EventBatcher, whose next flush may then build a payload again.
 */
class RequestFailureCallback(val target: Any?, val kind: Int) : (Any?) -> Unit {
    override fun invoke(error: Any?) {
        when (kind) {
            4 -> (target as AsyncResultCallback).onError(BridgeError.Unknown, (error as? Throwable)?.message, error as? Throwable)
            else -> {
                SdkLogger.error(error as? Throwable, "upload data points failed")
                (target as EventBatcher).flushFailed = false
            }
        }
    }
}
