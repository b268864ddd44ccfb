package config

import android.content.Context
import app.common.DataCollectorParser
import app.remoteconfig.DataCollector
import crypto.CryptoUtils
import org.json.JSONObject
import prefs.PrefsFactory
import storage.CacheStorage

/** Holds what an SDK part works on: the application context, a cache or a controller. */
open class ConfigHolder(@JvmField var value: Any?) {
    /** A holder whose value is set later. */
    constructor(kind: Int, flag: Boolean) : this(null)

    val context: Context? get() = value as? Context

    var source: Any?
        get() = value
        set(v) {
            value = v
        }

    var controller: Any?
        get() = value
        set(v) {
            value = v
        }

    var owner: Any?
        get() = value
        set(v) {
            value = v
        }

    private fun pref(name: String): String? {
        val ctx = context ?: return null
        return PrefsFactory.getPrefsWrapper(ctx, CryptoUtils.getEncryptionKey(ctx)).getString(name, null)
    }

    fun appId(): String = pref("appId") ?: ""

    fun getAppId(): String = appId()

    /** The data collector section stored by the last remote-config fetch, or the defaults. */
    fun getDataCollectorConfig(): DataCollector = pref("data_collector")?.let { DataCollectorParser.parse(it) } ?: DataCollector()

    val dataTrackingConfig: DataCollector get() = getDataCollectorConfig()

    companion object {
        /** The user-server response cached for five minutes, when this holder holds the cache. */
        @JvmStatic
        fun getCachedUserServer(holder: ConfigHolder): JSONObject? =
            (holder.value as? CacheStorage)?.getJSONObject("user_server")?.opt("value") as? JSONObject
    }
}
