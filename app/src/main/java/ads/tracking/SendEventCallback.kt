/*
 * Handles the result of sending one stored event. A success queues a DeleteEventTask for that
 * event id through the owner's execute2 and passes the decrement flag on, while an error is only
 * logged.
 */
package ads.tracking

import analytics.EventClient
import android.content.Context
import callbacks.AsyncResultCallback
import bridge.BridgeError
import logging.SdkLogger as LogWriter

class SendEventCallback(
    val owner: EventClient,
    val context: Context,
    val eventId: Long,
    val decrement: Boolean,
) : AsyncResultCallback() {
    /**
     * Nothing is queued on error, so the event row is not deleted.
     */
    override fun onError(error: BridgeError, description: String?, throwable: Throwable?) {
        if (throwable == null) {
            LogWriter.debug("send event failed: %s, %s", error, description)
        } else {
            LogWriter.error(throwable, "send event failed: %s, %s", error, description)
        }
    }

    override fun onSuccess(v: Any?) {
        owner.execute2(DeleteEventTask(owner, context, eventId, decrement))
    }
}
