/*
 * Stores one ads event that could not be sent in the SDK's local database so a later resend can
 * read it back. The task gets the database from the owner's sink, writes the payload encrypted
 * with a context-based key plus the current time into the events table, and raises the owner's
 * retryCount for each stored row.
 */
package queue

import analytics.EventClient
import android.content.ContentValues
import android.content.Context
import crypto.CryptoUtils
import logging.SdkLogger
import org.json.JSONObject

/** Kind 1 stores an ads event that could not be sent, encrypted, for the periodic resend. */
class PendingEventTask(
    val owner: EventClient,
    val context: Context,
    val payload: JSONObject,
    val kind: Int = 1,
) : Runnable {
    override fun run() {
        // With no database the event is dropped without a log entry.
        val db = owner.sink.getDatabase(context) ?: return
        val values = ContentValues()
        values.put("eventInfo", CryptoUtils.encrypt(payload.toString(), CryptoUtils.keyFor(context)))
        values.put("timestamp", System.currentTimeMillis())
        // SQLiteDatabase.insert returns -1 on failure, so only a row that was really written
        // raises retryCount.
        if (db.insert("events", null, values) != -1L) {
            owner.retryCount += 1
        } else {
            SdkLogger.warn("store event failed: %s", payload)
        }
    }
}
