/*
 * Fetches remote configuration for an app at most once per cool-down window, merging overlapping
 * requests and persisting pieces of the result to preferences. fetch either queues callbacks on a
 * request already in flight, answers from the cached config while the cool-down holds, or marks
 * fetching, queues the callbacks and issues a request whose outcome goes through two
 * ConfigFetchCallback instances. Those callbacks then drain the shared successCallbacks and
 * failureCallbacks and clear fetching. The companion holds the timing constants and the failure
 * handler that resets stored settings and drains failure callbacks. It also holds helpers that
 * read and write those settings as a keyed backup.
 */
package app.sdk

import android.content.Context
import android.support.v4.media.session.a_2
import analytics.EventClient
import androidx.datastore.preferences.protobuf.p0_2
import app.client.RemoteConfigListener
import app.common.DataCollectorParser
import app.compat.util.AppUtils
import app.compat.util.SdkUtils
import logging.SdkLogger as LogWriter
import app.remoteconfig.CymeNiaConfig
import app.remoteconfig.Analytics as AnalyticsConfig
import app.remoteconfig.DataCollector
import app.remoteconfig.FetchErrors
import app.remoteconfig.RemoteConfigSuccessHandler
import app.remoteconfig.RemoteConfigErrorHandler
import app.remoteconfig.RemoteConfig
import app.remoteconfig.RmnConfig as RetailMediaNetworkConfig
import app.sdk.SdkManager as SdkRuntime
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.Timer
import java.util.concurrent.TimeUnit

/**
 * host receives each successfully fetched config before the queued success callbacks do.
 */
class RemoteConfigFetcher(val host: RemoteConfigListener) {

    /**
     * Set by fetch when a request is issued and cleared only by ConfigFetchCallback once that
     * request ends.
     */
    var fetching: Boolean = false
    /**
     * Synchronized hash sets: null entries are allowed and skipped when drained, and the same
     * lambda instance added twice is kept once.
     */
    val successCallbacks: MutableSet<((RemoteConfig) -> Unit)?> = Collections.synchronizedSet(HashSet())
    val failureCallbacks: MutableSet<((Throwable?) -> Unit)?> = Collections.synchronizedSet(HashSet())

    fun fetch(
        context: Context,
        appId: String,
        force: Boolean,
        onSuccess: ((RemoteConfig) -> Unit)?,
        onFailure: ((Throwable?) -> Unit)?
    ) {
        // While a request is in flight, the new callbacks join its queue and get its outcome; null
        // callbacks are not queued.
        if (fetching) {
            LogWriter.debug("fetch remote config and is fetching")
            onSuccess?.let { successCallbacks.add(it) }
            onFailure?.let { failureCallbacks.add(it) }
            return
        }

        val prefs = SdkUtils.getPreferences(context)
        val now = SdkUtils.currentTimeSeconds()
        // With no stored time the default 0 makes now - lastFetch large, so the first fetch passes
        // the cool-down check.
        val lastFetch = prefs.getLong("lastFetchRemoteConfigTime", 0L)

        // Unless forced, a fetch within 43200 seconds of the last one answers from the cached
        // config, and onFailure is never called on that path.
        if (!force && now - lastFetch < COOL_DOWN_SECONDS) {
            val cached = prefs.getString("remoteConfig", null)
                ?.let { p0_2.a(it) }

            if (cached != null) {
                LogWriter.debug("fetch remote config and is cool down")
                onSuccess?.invoke(cached)
                return
            }
            // No usable cached config was found, so the fetch goes ahead despite the cool-down.
            LogWriter.debug("fetch remote config and is cool down (continue)")
        }

        val deviceId = SdkRuntime.INSTANCE.requestQueue
        val flavor = SdkRuntime.flavor
        // A configured endpoint wins unless it is empty; otherwise flavor "staging" chooses the
        // staging address and any other value chooses the production one.
        val endpoint = SdkRuntime.remoteConfigEndpoint?.takeIf { it.isNotEmpty() }
            ?: if (flavor == "staging") {
                "https://config-staging.example/mobile"
            } else {
                "https://config.example/mobile"
            }

        LogWriter.debug("start fetching remote config: %s, %s", flavor, endpoint)
        // Set before the URL check, since the error path below clears it again.
        fetching = true
        // Added even when null, unlike the queuing branch above; the draining loops skip nulls.
        successCallbacks.add(onSuccess)
        failureCallbacks.add(onFailure)

        // Both wrappers share now as the request time, so the stored fetch time marks when the
        // request began.
        val successWrapper = ConfigFetchCallback(prefs, now, this, context, 0)
        val errorWrapper = ConfigFetchCallback(prefs, now, this, context, 1)

        val client = EventClient(endpoint, appId, deviceId)

        // Only checks that the client URL parses; the created URL is discarded.
        try {
            URL(client.url)
        } catch (e: MalformedURLException) {
            // An unparsable URL goes through the error path, which clears queued callbacks and
            // resets fetching; no request is made.
            errorWrapper.invoke(FetchErrors.INVALID_URL)
            return
        }

        // Cancels any tasks scheduled on the client's previous timer and installs a new Timer
        // before the request.
        client.timer.cancel()
        client.timer = Timer()

        // Each handler is given the client and both wrappers.
        val successListener = RemoteConfigSuccessHandler(client, successWrapper, errorWrapper, 0)
        val errorListener = RemoteConfigErrorHandler(client, successWrapper, errorWrapper, 0)
        a_2.c(client.restClient, client.url, successListener, errorListener, 48)
    }

    companion object {
        /**
         * 12 hours, or 43200 seconds, between unforced fetches.
         */
        val COOL_DOWN_SECONDS: Long = TimeUnit.HOURS.toSeconds(12)
        /**
         * 30 minutes, or 1800 seconds: the retry delay after an error, applied by backdating the
         * stored fetch time.
         */
        val FALLBACK_SECONDS: Long = TimeUnit.MINUTES.toSeconds(30)

        /**
         * Reads the stored config settings into a map keyed by backup names, in a fixed insertion
         * order; endpoint entries are null when unset.
         */
        fun readBackupItems(context: Context): LinkedHashMap<String, Any?> {
            val items = LinkedHashMap<String, Any?>()
            items["deviceBackendEndpoint"] = SdkUtils.getStringPreferenceWithDefault(context, "dback_endpoint", null)
            items["userServerEndpoint"] = SdkUtils.getStringPreferenceWithDefault(context, "user_endpoint", null)
            items["recommendationEndpoint"] = SdkUtils.getStringPreferenceWithDefault(context, "recommendation_endpoint", null)
            items["personalizationEndpoint"] = SdkUtils.getStringPreferenceWithDefault(context, "personalization_endpoint", null)
            items["creativeStudioEndpoint"] = SdkUtils.getStringPreferenceWithDefault(context, "creative_studio_endpoint", null)
            items["analytics"] = SdkUtils.getStringPreference(context, "analytics")?.let { AppUtils.parseConfig(it) }
            // The literal "null" written for an absent section makes JSONObject throw, so
            // runCatching turns it, and any malformed JSON, into a null item; missing string
            // fields become empty strings and a missing marketPlaceId becomes 0.
            items["cymeNiaConfig"] = SdkUtils.getStringPreferenceWithDefault(context, "cymenia_config", null)?.let {
                runCatching {
                    val json = JSONObject(it)
                    CymeNiaConfig(json.optString("apiKey", ""), json.optString("socketHost", ""), json.optString("apiHost", ""))
                }.getOrNull()
            }
            items["rmnConfig"] = SdkUtils.getStringPreferenceWithDefault(context, "rmn_config", null)?.let {
                runCatching {
                    val json = JSONObject(it)
                    RetailMediaNetworkConfig(json.optInt("marketPlaceId"), json.optString("api", ""), json.optString("event", ""))
                }.getOrNull()
            }
            val dataCollectorJson = SdkUtils.getStringPreferenceWithDefault(context, "data_collector", null)
            // An unset data collector yields a default instance, so this entry is never null.
            items["dataCollector"] = if (dataCollectorJson != null) DataCollectorParser.parse(dataCollectorJson) else DataCollector()
            return items
        }

        /** The config preferences as a backup, to be handed back to [restore]. */
        fun save(context: Context): LinkedHashMap<String, Any?> = readBackupItems(context)

        /**
         * Pairs with save: writing back a map from save restores the same preference keys.
         */
        fun restore(context: Context, backupItems: LinkedHashMap<String, Any?>) = writeBackupItems(context, backupItems)

        /**
         * Entries of the wrong type cast to null. A null endpoint is written as null, a null
         * config object as the string "null", and a missing data collector as the default's JSON.
         */
        fun writeBackupItems(context: Context, backupItems: LinkedHashMap<String, Any?>) {
            SdkUtils.setStringPreference(context, "dback_endpoint", backupItems["deviceBackendEndpoint"] as? String)
            SdkUtils.setStringPreference(context, "user_endpoint", backupItems["userServerEndpoint"] as? String)
            SdkUtils.setStringPreference(context, "recommendation_endpoint", backupItems["recommendationEndpoint"] as? String)
            SdkUtils.setStringPreference(context, "personalization_endpoint", backupItems["personalizationEndpoint"] as? String)
            SdkUtils.setStringPreference(context, "creative_studio_endpoint", backupItems["creativeStudioEndpoint"] as? String)
            SdkUtils.setStringPreference(context, "analytics", (backupItems["analytics"] as? AnalyticsConfig)?.toJson().toString())
            SdkUtils.setStringPreference(context, "cymenia_config", (backupItems["cymeNiaConfig"] as? CymeNiaConfig)?.toJson().toString())
            SdkUtils.setStringPreference(context, "rmn_config", (backupItems["rmnConfig"] as? RetailMediaNetworkConfig)?.toJson().toString())
            SdkUtils.setStringPreference(context, "data_collector", ((backupItems["dataCollector"] as? DataCollector) ?: DataCollector()).toJson().toString())
        }

        /**
         * Resets each stored setting to its empty marker and discards success callbacks. Then it
         * drains the failure callbacks with the error, which is null when a fetch produced no
         * config. fetching is left for the caller to clear.
         */
        fun onFetchFailed(fetcher: RemoteConfigFetcher, context: Context, error: Throwable?) {
            SdkUtils.setStringPreference(context, "dback_endpoint", null)
            SdkUtils.setStringPreference(context, "user_endpoint", null)
            SdkUtils.setStringPreference(context, "recommendation_endpoint", null)
            SdkUtils.setStringPreference(context, "personalization_endpoint", null)
            SdkUtils.setStringPreference(context, "creative_studio_endpoint", null)
            SdkUtils.setStringPreference(context, "analytics", "null")
            SdkUtils.setStringPreference(context, "cymenia_config", "null")
            SdkUtils.setStringPreference(context, "rmn_config", "null")
            SdkUtils.setStringPreference(context, "data_collector", DataCollector().toJson().toString())
            LogWriter.error(error, "fetch remote config failed (async)")
            fetcher.successCallbacks.clear()
            // Copied and cleared before the loop so each callback runs once; a callback that
            // throws is logged and the rest still run.
            val callbacks = ArrayList(fetcher.failureCallbacks)
            fetcher.failureCallbacks.clear()
            for (cb in callbacks) {
                if (cb != null) {
                    try {
                        cb.invoke(error)
                    } catch (e: Throwable) {
                        LogWriter.debug("execute failed runnable failed: %s", cb)
                    }
                }
            }
        }
    }
}
