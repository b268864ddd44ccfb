package app.listeners

import app.reactnative.ReactHostBridge
import app.tracking.EventBatcher
import callbacks.AsyncResultCallback
import org.json.JSONObject

/**
 * HTTP result of a request: kind 2 is a profile upload that succeeded; kind 1 hands the error to the profile-upload failure callback, kinds
 * 10-12 (banners, products, search) report it to the ads callback.
 */
class ErrorListener(val kind: Int, val a: Any?, val b: Any?) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(x: Any?) {
        when (kind) {
            1 -> (b as (Any?) -> Unit).invoke(x)
            2 -> (a as EventBatcher).let { batcher ->
                // The upload succeeded: the sent points leave the store, and a flush asked for
                // meanwhile runs now.
                batcher.processDataPoints(b as JSONObject)
                batcher.flushFailed = false
                if (batcher.flushing) batcher.flushAsync()
            }
            10, 11, 12 -> (a as ReactHostBridge).notifyError(b as AsyncResultCallback, x as Throwable)
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
