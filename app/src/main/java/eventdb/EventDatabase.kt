/*
 * Stores logged events in one SQLite table and reads them back as LoggedEvent arrays, through a
 * single shared instance. getInstance creates that instance and sets its database. insert, cleanUp
 * and delete all reach the database through !!, so they throw until database is set.
 */
package eventdb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.model.event.LoggedEvent
import eventrecord.EventRecord
import logging.SdkLogger
import org.json.JSONObject

/** The logged events (name, parameters, time) that in-app campaign conditions are matched against. */
class EventDatabase(context: Context) {
    val helper = M0.b_2(context.applicationContext, "minevel_logged_event.db", null, 1, 0)

    var database: SQLiteDatabase? = null

    val db: SQLiteDatabase? get() = database

    fun insert(record: EventRecord): Long {
        val values = ContentValues()
        values.put("timestamp", record.timestamp)
        values.put("eventName", record.eventName)
        // Null params are stored as SQL NULL and come back as null in readEvents; all other params
        // are stored as JSON text.
        values.put("params", record.params?.toString())
        // Returns the new row id, or -1 if the insert failed.
        return database!!.insert("minevel_logged_event", null, values)
    }

    /** Keeps the newest [MAX_EVENTS] rows. */
    fun cleanUp() {
        // Rows are ranked by timestamp, newest first; with 1200 rows, the 200 oldest are deleted.
        database!!.execSQL(
            "DELETE FROM minevel_logged_event WHERE rowid NOT IN " +
                "(SELECT rowid FROM minevel_logged_event ORDER BY timestamp DESC LIMIT ?)",
            arrayOf<Any>(MAX_EVENTS)
        )
    }

    fun delete(whereClause: String, whereArgs: Array<String>): Int =
        database!!.delete("minevel_logged_event", whereClause, whereArgs)

    /** Reads every row of [cursor] and closes it. */
    fun readEvents(cursor: Cursor): Array<LoggedEvent> = cursor.use {
        val events = ArrayList<LoggedEvent>()
        while (it.moveToNext()) {
            // A non-null params string must be valid JSON, or the JSONObject constructor throws.
            val params = it.getString(it.getColumnIndexOrThrow("params"))
            events.add(
                LoggedEvent(
                    it.getString(it.getColumnIndexOrThrow("eventName")),
                    params?.let { p -> JSONObject(p) },
                    it.getLong(it.getColumnIndexOrThrow("timestamp"))
                )
            )
        }
        events.toTypedArray()
    }

    fun logError(t: Throwable) {
        SdkLogger.error(t, "logged event database failed")
    }

    companion object {
        const val MAX_EVENTS = 1000

        @JvmField
        var instance: EventDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): EventDatabase {
            // Later calls return the first instance, whatever context they pass.
            return instance ?: EventDatabase(context).also {
                it.database = it.helper.writableDatabase
                instance = it
            }
        }
    }
}
