package reports

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Writes a session's crash metadata (user id, custom keys, log entries) as JSON files in [dir]. */
class EventSink(private val dir: File) {
    private fun file(sessionId: String, name: String): File = File(File(dir, sessionId).apply { mkdirs() }, name)

    fun persistUserId(sessionId: String, userId: String) {
        file(sessionId, "user-data").writeText(JSONObject().put("userId", userId).toString())
    }

    /** [internal] keys go to a separate file from the app's own. */
    fun persistKeys(sessionId: String, keys: Map<String?, Any?>, internal: Boolean) {
        val json = JSONObject()
        for ((k, v) in keys) if (k != null) json.put(k, v)
        file(sessionId, if (internal) "internal-keys" else "keys").writeText(json.toString())
    }

    fun persistEntries(sessionId: String, entries: List<*>) {
        file(sessionId, "rollouts-state").writeText(JSONArray(entries).toString())
    }
}
