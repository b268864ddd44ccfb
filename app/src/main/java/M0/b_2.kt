/*
 * Creates the one SQLite table of a store chosen by kind, and on a version change drops and
 * recreates it. Kinds 0 and 1 get fixed tables; every other kind gets the events table, whose _id
 * grows by itself.
 */
package M0

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The SDK's SQLite helpers, by kind: 0 the logged events read by in-app conditions, 1 the
 * encrypted events waiting for upload, 2 the encrypted ads events.
 */
class b_2(
    context: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
    private val kind: Int,
) : SQLiteOpenHelper(context, name, factory, version) {
    override fun onCreate(db: SQLiteDatabase) {
        when (kind) {
            0 -> db.execSQL("CREATE TABLE minevel_logged_event(timestamp INTEGER, eventName TEXT, params TEXT)")
            1 -> db.execSQL("CREATE TABLE minevel_event_string(event_string TEXT, timestamp INTEGER)")
            else -> db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, eventInfo TEXT, timestamp INTEGER)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        when (kind) {
            0 -> db.execSQL("DROP TABLE IF EXISTS minevel_logged_event")
            1 -> db.execSQL("DROP TABLE IF EXISTS minevel_event_string")
            else -> db.execSQL("DROP TABLE IF EXISTS events")
        }
        // Recreating right after the drop leaves an empty table in the current schema, so stored
        // rows do not survive an upgrade.
        onCreate(db)
    }
}
