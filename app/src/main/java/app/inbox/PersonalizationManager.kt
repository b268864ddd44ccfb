/*
 * Keeps a process-wide cache of remote configuration values and answers lookups from it, falling
 * back to the caller's default. init must run first. It starts a background handler thread,
 * records version data and sets the sync delay preference. It then loads the stored JSON config
 * into configCache through parseConfig and posts the settings sync task once. fetchPersonalization
 * builds a GET request to the configured endpoint from the version fields set by init.
 * getConfigValue reads configCache by a composite key and, on a miss in developer mode, passes a
 * request payload to NotificationTask.
 */
package app.inbox

import device.DeviceInfoProvider
import logging.SdkLogger.logger
import app.compat.util.NotificationTask
import app.compat.util.SdkUtils
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import kotlin.math.min
import net.jalvovia.HttpRequest
import net.jalvovia.HttpResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PersonalizationManager {
    @JvmField
    var contextRef: WeakReference<Context>? = null
    /**
     * Created once, by the first init call and with that call's context, then posted to the
     * handler thread when initialization completes.
     */
    var settingsSync: SettingsSyncTask? = null
    var handler: Handler? = null
    var handlerThread: HandlerThread? = null
    /**
     * Replaced wholesale by parseConfig and never edited in place; keys join group, type and key
     * with CACHE_SEPARATOR.
     */
    @JvmField
    var configCache = HashMap<String, String>()
    var initialized = false
    private val CACHE_SEPARATOR = "``|``"
    var verCode = -1
    var verName = "Nothing"

    /**
     * Set once from the system property during init, while isDeveloperModeEnabled re-reads the
     * property on every access.
     */
    var isDeveloperMode = false

    val isDeveloperModeEnabled: Boolean
        get() = try {
            // SystemProperties is reached by reflection; any exception, such as a missing class or
            // method, counts as developer mode being off.
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val get = systemPropertiesClass.getMethod("get", String::class.java)
            val debugAIQPDeveloperMode = get.invoke(null, "debug.AIQP_DEVELOPER_MODE") as String?
            "ENABLE".equals(debugAIQPDeveloperMode)
        } catch (e: Exception) {
            logger.warn(e, "Get system property exception")
            false
        }

    fun init (context: Context) {
        // The thread, handler and sync task are created at most once, even across repeated calls;
        // only contextRef is refreshed before the initialized check.
        if (handlerThread == null) {
            val thread = HandlerThread("AIQP_Thread").also { handlerThread = it }
            thread.start()
            handler = Handler(thread.looper)
        }
        if (settingsSync == null) {
            settingsSync = SettingsSyncTask(context)
        }
        contextRef = WeakReference(context)
        if (initialized) {
            logger.info("Already initialized")
            return
        }
        if (isDeveloperModeEnabled) {
            isDeveloperMode = true

            // Caps the settings sync delay at 5 in developer mode
            val syncDelay = SdkUtils.getPreferences(context).getLong("AIQP_SETTINGS_SYNC_DELAY", 5 * 60L)
            SdkUtils.setLongPreference(min(syncDelay, 5L), context, "AIQP_SETTINGS_SYNC_DELAY")
            logger.info("Enabled developer mode for Personalization")
        } else {
            isDeveloperMode = false
            // Outside developer mode the delay is reset to 300 on every initialization,
            // overwriting any stored value.
            SdkUtils.setLongPreference(5 * 60L, context, "AIQP_SETTINGS_SYNC_DELAY")
        }
        val aiqpContext = context.applicationContext
        logger.info("Not Initialized")
        try {
            val deviceInfo = DeviceInfoProvider.getDeviceInfo(contextRef?.get() ?: return)
            // If no device info comes back, verCode becomes 0 and verName empty; missing fields
            // inside it fall back to -1 and the package name.
            verCode = deviceInfo?.optInt("verCode", -1) ?: 0
            verName = deviceInfo?.optString("verName", aiqpContext.packageName) ?: ""
        } catch (e: JSONException) {
            logger.error(e, "Exception")
        }
        val preferences = SdkUtils.getPreferences(aiqpContext)
        // With no stored config, the default "{}" parses to an empty cache; malformed JSON is
        // logged and leaves the previous cache in place.
        val config = preferences.getString("AIQP_CONFIG", "{}")
        try {
            val data = JSONObject(config!!)
            parseConfig(data)
            logger.info("Loading config: %s", configCache)
        } catch (e: JSONException) {
            logger.error(e, "Exception")
        }
        val now = System.currentTimeMillis()
        val lastSyncTimeMillis = SdkUtils.getPreferences(aiqpContext).getLong(
            "AIQP_SETTINGS_LAST_SYNC_TIME", 5 * 60L
        )
        logger.info("now - lastSyncTime: %d", (now - lastSyncTimeMillis) / 1000)
        // The sync task runs on the background thread. initialized is set only after posting, so a
        // later init call returns early and posts nothing more.
        handler!!.post(settingsSync!!)
        initialized = true
    }

    @JvmStatic
    @Throws(MalformedURLException::class)
    fun fetchPersonalization(context: Context): HttpResponse {
        val preferences = SdkUtils.getPreferences(context)
        // A missing appId is sent as an empty query value.
        val appId = preferences.getString("appId", "")
        val userId = SdkUtils.getUserId(context).toString()
        val personalization = SdkUtils.getStringPreferenceWithDefault(context, "personalization_endpoint", null)
        // The endpoint is read from preferences; without it no request is built.
        if (!SdkUtils.isNonEmpty(personalization)) {
            throw MalformedURLException("Personalization server URL is null or empty")
        }
        // The version parameters come from init; before init they are still -1 and "Nothing".
        val finalURL = Uri.parse(personalization)
                .buildUpon()
                .appendQueryParameter("os", "android")
                .appendQueryParameter("verNo", verCode.toString())
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("appVerName", verName)
                .toString()
        val httpRequest = HttpRequest(null, finalURL, "GET")
        // Only the read timeout is set here, to 3000 ms.
        httpRequest.readTimeout = 3 * 1000
        return httpRequest.execute()
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parseConfig(data: JSONObject) {
        // Entries are gathered into a fresh map and swapped in at the end. A group that is not an
        // object with a data array throws JSONException out of the method and aborts the parse, so
        // the old cache stays.
        val tempCache = HashMap<String, String>()
        for (key in data.keys()) {
            // The top-level campaign key is never read into the cache.
            if ("campaign" == key) {
                continue
            }
            val jKey = data.getJSONObject(key)
            val dataArray = jKey.getJSONArray("data")
            var jTypeData: JSONObject
            for (index in 0 until dataArray.length()) {
                jTypeData = dataArray.getJSONObject(index)
                // A broken entry is logged and skipped on its own; the other entries in the array
                // still load.
                try {
                    val configKey = jTypeData.getString("key")
                    val configKeyType = jTypeData.getString("type")
                    // The value is read under the field named by the entry's type. For example,
                    // {"key":"title","type":"string","value":{"string":"Hi"}} in group home is
                    // stored as home``|``string``|``title = Hi.
                    val value = jTypeData.getJSONObject("value").getString(configKeyType)
                    // If the same group, type and key appear twice in one parse, the value read
                    // last is kept.
                    tempCache["$key$CACHE_SEPARATOR$configKeyType$CACHE_SEPARATOR$configKey"] = value
                } catch (e: JSONException) {
                    logger.warn(e, "Not in proper format: %s", jTypeData)
                }
            }
        }
        logger.info("tempconfig: %s", tempCache)
        configCache = tempCache
    }

    fun getConfigValue(configGroup: String, key: String, dataType: String, inAppValue: String): String {
        // Must match the key layout written by parseConfig: group, then data type, then key.
        val cacheKey = "$configGroup$CACHE_SEPARATOR$dataType$CACHE_SEPARATOR$key"
        logger.info("configContextCacheis: %s", configCache)
        // A hit returns the cached string without building any payload.
        if (configCache.containsKey(cacheKey) && configCache[cacheKey] != null) {
            logger.info("Keyis %s", cacheKey)
            return configCache[cacheKey]!!
        } else if (configCache == null) logger.info("ConfigContextCache is null")
        else logger.info("KeyMissing %b, %s", !configCache.containsKey(cacheKey), cacheKey)
        try {
            // The payload nests one key/type pair under its group, e.g.
            // {"device":"android","configInfo":{"home":[{"key":"title","type":"string"}]}}.
            val dataObj = JSONObject().put("key", key).put("type", dataType)
            val configInfo = JSONObject().put(configGroup, JSONArray().put(dataObj))
            val finalPayload = JSONObject()
                    .put("device", "android")
                    .put("configInfo", configInfo)
            // If the context has been collected, the default is returned without sending anything.
            val context = contextRef?.get() ?: return inAppValue
            // Either the flag captured at init or a fresh property read enables sending.
            if (isDeveloperMode || isDeveloperModeEnabled) {
                NotificationTask(context, 1).execute(finalPayload)
            }
        } catch (e: JSONException) {
            logger.error(e, "Exception")
        }
        // Every miss returns the caller's value; the cache is not filled here.
        return inAppValue
    }

    /** The cached configs by cache key, as the React Native module lists them. */
    val personalizedConfigs: Map<String, String>
        get() = configCache

    /**
     * The value the React Native module asks for: [type] and [key] in [group], or [defaultValue]
     * when none is cached (reported to the server in developer mode).
     */
    fun processPersonalizationData(type: String?, key: String?, group: String?, defaultValue: String?): String =
        getConfigValue(group.toString(), key.toString(), type.toString(), defaultValue.toString())
}
