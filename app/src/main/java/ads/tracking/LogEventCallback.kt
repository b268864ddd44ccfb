/*
 * Handles a failed event-logging call. It logs the error, with the stack trace when a throwable is
 * present, and then hands the same payload to a PendingEventTask of kind 1 through the owner's
 * execute2.
 */
package ads.tracking

import analytics.EventClient
import android.content.Context
import callbacks.AsyncResultCallback
import bridge.BridgeError
import logging.SdkLogger as LogWriter
import org.json.JSONObject
import queue.PendingEventTask

class LogEventCallback(
    val owner: EventClient,
    val context: Context,
    val payload: JSONObject,
) : AsyncResultCallback() {
    override fun onError(error: BridgeError, description: String?, throwable: Throwable?) {
        if (throwable == null) {
            LogWriter.debug("log event failed: %s, %s", error, description)
        } else {
            LogWriter.error(throwable, "log event failed: %s, %s", error, description)
        }
        // The payload object is passed on as it is.
        owner.execute2(
            PendingEventTask(
                owner,
                context,
                payload,
                1
            )
        )
    }
}
