package tracking

import android.app.Application
import android.content.Context
import org.json.JSONObject

/**
 * The CymeNia cache: values kept for a number of seconds in the "cymenia_cache" preferences, each
 * entry `{value, type, expiresAt}`. An expired entry reads as absent.
 */
class LocalCacheStorage(application: Application) {
    private val prefs = application.getSharedPreferences("cymenia_cache", Context.MODE_PRIVATE)

    /** The entry (`value`, `type`) stored under [key], or null when absent or expired. */
    fun getJSONObject(key: String): JSONObject? {
        val raw = prefs.getString(key, null) ?: return null
        val entry = try {
            JSONObject(raw)
        } catch (e: Throwable) {
            return null
        }
        if (entry.optLong("expiresAt") <= System.currentTimeMillis()) {
            remove(key)
            return null
        }
        return entry
    }

    fun getJson(key: String): JSONObject? = getJSONObject(key)

    fun getString(key: String): String? = getJSONObject(key)?.takeIf { it.optString("type") == "String" }?.optString("value")

    /** Stores [value] under [key] for [ttlSeconds], tagged with its type (Int, Boolean or String). */
    fun put(key: String, ttlSeconds: Int, value: Any) {
        val type = when (value) {
            is Int -> "Int"
            is Boolean -> "Boolean"
            else -> "String"
        }
        val entry = JSONObject()
            .put("value", if (type == "String") value.toString() else value)
            .put("type", type)
            .put("expiresAt", System.currentTimeMillis() + ttlSeconds * 1000L)
        prefs.edit().putString(key, entry.toString()).apply()
    }

    fun save(ttlSeconds: Int, key: String, value: String) = put(key, ttlSeconds, value)

    fun setWithExpiry(ttlSeconds: Int, key: String, value: String) = put(key, ttlSeconds, value)

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
