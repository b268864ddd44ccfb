package app.reports

import org.json.JSONObject

/** A stored crash report: the JSON of [file]; valid when it has a call stack and a timestamp. */
class CrashReport(@JvmField val file: java.io.File, @JvmField val json: JSONObject?) {
    val timestamp: Long
        get() = json?.optLong("timestamp", 0L) ?: 0L

    fun isValid(): Boolean = json != null && json.has("callstack") && json.has("timestamp")

    override fun toString(): String = json?.toString() ?: ""
}
