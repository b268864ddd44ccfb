/*
 * Flush and clear share one Runnable chosen by kind, and a flush reuses the clear path by queueing
 * a new task of kind 1 through the owner's execute2.
 */
package ads.tracking

import analytics.EventClient
import android.content.Context
import app.events.EventTracker
import logging.SdkLogger as LogWriter

// Kind 0 sends the stored events after scheduling their removal; other kinds delete all stored events.
class FlushOrClearTask(
    val owner: EventClient,
    val context: Context,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val owner = owner
                val context = context
                LogWriter.debug("flush")
                val events = (owner.sink as EventTracker).loadEvents(context)
                // The clear is queued only after loadEvents has returned, so the events to send
                // are read before the table is emptied.
                owner.execute2(FlushOrClearTask(owner, context, 1))
                owner.sendEvents(context, events, false)
            }
            else -> {
                val owner = owner
                val context = context
                LogWriter.debug("clear")
                (owner.sink as EventTracker).getDatabase(context)?.delete("events", null, null)
                // Reset to zero because no stored events remain to count.
                owner.retryCount = 0
            }
        }
    }
}
