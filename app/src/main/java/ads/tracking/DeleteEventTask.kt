/*
 * Deletes one stored event row by its id and, when decrementCount is set, lowers the owner's
 * retryCount by the row count that delete reports.
 */
package ads.tracking

import analytics.EventClient
import android.content.Context
import app.events.EventTracker

class DeleteEventTask(
    val owner: EventClient,
    val context: Context,
    val eventId: Long,
    val decrementCount: Boolean,
) : Runnable {
    override fun run() {
        val owner = owner
        val context = context
        val eventId = eventId
        val decrementCount = decrementCount
        // A null database counts as zero rows deleted, so retryCount stays unchanged.
        val deleted = (owner.sink as EventTracker).getDatabase(context)?.delete("events", "_id = ?", arrayOf(
            eventId.toString()
        )) ?: 0
        if (decrementCount) {
            owner.retryCount -= deleted
        }
    }
}
