/*
 * Keeps events for upload in the minevel_event_string table. insertEvent encrypts each event's
 * JSON with a key derived from the context. unsentEvents reads the rows in timestamp order and
 * decrypts them with a key derived the same way. database must be assigned before events go in.
 */
package storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import crypto.CryptoUtils
import logging.SdkLogger
import org.json.JSONObject

/** The events waiting for upload, each row the encrypted JSON of one event. */
class DbAdapter(val context: Context) {
    val helper = M0.b_2(context.applicationContext, "minevel_events.db", null, 1, 1)

    /**
     * Null until assigned. While it is null, insertEvent throws, and queryEvents returns null, so
     * unsentEvents gives an empty list.
     */
    var database: SQLiteDatabase? = null

    fun insertEvent(event: JSONObject, timestamp: Long): Long {
        val values = ContentValues()
        values.put("event_string", CryptoUtils.encrypt(event.toString(), CryptoUtils.deriveKey(context)))
        values.put("timestamp", timestamp)
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return database!!.insert("minevel_event_string", null, values)
    }

    /**
     * Ascending timestamp order is what makes unsentEvents oldest first.
     */
    fun queryEvents(): Cursor? =
        database?.query("minevel_event_string", arrayOf("event_string"), null, null, null, null, "timestamp")

    /** The stored events, decrypted, oldest first; rows that fail to decrypt are left out. */
    fun unsentEvents(): List<String> {
        val key = CryptoUtils.deriveKey(context)
        val out = ArrayList<String>()
        queryEvents()?.use {
            while (it.moveToNext()) {
                CryptoUtils.decrypt(it.getString(0), key)?.let { event -> out.add(event) }
            }
        }
        return out
    }

    fun reportError(t: Throwable) {
        SdkLogger.error(t, "event database failed")
    }

    fun handleError(t: Throwable) = reportError(t)

    companion object {
        @JvmField
        var instance: DbAdapter? = null

        // Keeps the first DbAdapter made, so a later call's context is ignored.
        @JvmStatic
        fun getInstance(context: Context): DbAdapter = instance ?: DbAdapter(context).also { instance = it }
    }
}
