package storage

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Values that expire: each entry is kept as `{"value": ..., "type": "<class>", "expiry": <ms>}`
 * in the preferences [file], and reads as absent once its time has passed.
 */
open class CacheStorage(context: Context, file: String = FILE) {
    private val prefs = context.applicationContext.getSharedPreferences(file, Context.MODE_PRIVATE)

    fun put(key: String, ttlSeconds: Int, value: Any) {
        val entry = JSONObject()
            .put("value", value)
            .put("type", value.javaClass.simpleName)
            .put("expiry", System.currentTimeMillis() + ttlSeconds * 1000L)
        prefs.edit().putString(key, entry.toString()).apply()
    }

    fun save(ttlSeconds: Int, key: String, value: String) = put(key, ttlSeconds, value)

    fun setWithExpiry(ttlSeconds: Int, key: String, value: String) = put(key, ttlSeconds, value)

    /** The whole entry, or null when absent or expired. */
    fun getJSONObject(key: String): JSONObject? {
        val stored = prefs.getString(key, null) ?: return null
        val entry = try {
            JSONObject(stored)
        } catch (e: JSONException) {
            return null
        }
        if (entry.optLong("expiry", 0L) <= System.currentTimeMillis()) {
            remove(key)
            return null
        }
        return entry
    }

    fun getJson(key: String): JSONObject? = getJSONObject(key)

    fun getString(key: String): String? {
        val entry = getJSONObject(key) ?: return null
        checkType(entry.opt("value") ?: return null, entry.optString("type"))
        return entry.optString("value")
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        const val FILE = "com.minevel.sdk.cache"

        /** Throws ClassCastException when [type] is not the type tag of [value]. */
        @JvmStatic
        fun checkType(value: Any, type: String) {
            if (value.javaClass.simpleName != type) {
                throw ClassCastException("cached ${value.javaClass.simpleName} is tagged $type")
            }
        }
    }
}
