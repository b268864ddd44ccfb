/*
 * Turns the outcome of a remote config request into stored state and callback dispatch for a
 * RemoteConfigFetcher. The fetcher builds two instances per request that share the same
 * preferences wrapper, request time and fetcher: one in mode 0 for a result and one in mode 1 for
 * an error. A result with a config stores it, notifies the host and runs the queued success
 * callbacks; a null result or an error stores an empty config and hands off to
 * RemoteConfigFetcher.onFetchFailed. Every path ends by clearing the fetcher's fetching flag so a
 * new fetch may start.
 */
package app.sdk

import android.content.Context
import androidx.core.content.edit
import app.compat.util.SdkUtils
import logging.SdkLogger as LogWriter
import app.remoteconfig.DataCollector
import app.remoteconfig.RemoteConfig
import prefs.PrefsWrapper
import encoding.PrefKeyEncoder
import org.json.JSONObject

/**
 * Used as a plain function value; requestTime is the seconds timestamp taken in fetch before the
 * request was made, not the time the response arrives.
 */
class ConfigFetchCallback(
    val storage: PrefsWrapper,
    val requestTime: Long,
    val fetcher: RemoteConfigFetcher,
    val context: Context,
    val mode: Int
) : (Any?) -> Unit {

    // Mode 0 handles a fetched (possibly null) config, any other mode a fetch error.
    override fun invoke(result: Any?) {
        when (mode) {
            0 -> {
                // A null result is accepted here and treated as a failed fetch below, after an
                // empty JSON object has been stored.
                val config = result as RemoteConfig?
                val prefs = storage.preferences
                prefs.edit {
                    // Absent sections are put as null, and org.json's put with a null value
                    // removes the key, so a missing section leaves no key in the stored JSON.
                    val json = if (config != null) {
                        JSONObject()
                            .put("enablePushBooster", config.enablePushBooster)
                            .put("pbFetchInterval", config.pbFetchInterval)
                            .put("pbMaxCampaigns", config.pbMaxCampaigns)
                            .put(
                                "endpoints",
                                config.endpoints?.let {
                                    JSONObject()
                                        .put("dback", it.dbackEndpoint)
                                        .put("user", it.userEndpoint)
                                        .put("personalization", it.personalizationEndpoint)
                                        .put("recommendation", it.recommendationEndpoint)
                                        .put("cstudio", it.cstudioEndpoint)
                                }
                            )
                            .put("analytics", config.analytics?.toJson())
                            .put("cymeNia", config.cymeNia?.toJson())
                            .put(
                                "retailMediaNetwork",
                                config.retailMediaNetwork?.toJson()
                            )
                            .put("dataCollector", config.dataCollector?.toJson())
                    } else {
                        JSONObject()
                    }
                    // Both keys and values pass through the encoders, and the time is stored as a
                    // string, so readers must decode them the same way.
                    putString(PrefKeyEncoder.encodeKey("remoteConfig"), PrefsWrapper.encodeValue(storage, json.toString()))
                    putString(PrefKeyEncoder.encodeKey("lastFetchRemoteConfigTime"), PrefsWrapper.encodeValue(storage, requestTime.toString()))
                }
                if (config != null) {
                    LogWriter.debug("finish fetching remote config")
                    val endpoints = config.endpoints
                    // When endpoints is absent, each endpoint preference is set to null.
                    SdkUtils.setStringPreference(context, "dback_endpoint", endpoints?.dbackEndpoint)
                    SdkUtils.setStringPreference(context, "user_endpoint", endpoints?.userEndpoint)
                    SdkUtils.setStringPreference(context, "recommendation_endpoint", endpoints?.recommendationEndpoint)
                    SdkUtils.setStringPreference(context, "personalization_endpoint", endpoints?.personalizationEndpoint)
                    SdkUtils.setStringPreference(context, "creative_studio_endpoint", endpoints?.cstudioEndpoint)
                    // When a section is null, toJson is skipped and toString on the null result
                    // gives the literal string "null", the same marker onFetchFailed writes.
                    SdkUtils.setStringPreference(context, "analytics", config.analytics?.toJson().toString())
                    SdkUtils.setStringPreference(context, "cymenia_config", config.cymeNia?.toJson().toString())
                    SdkUtils.setStringPreference(context, "rmn_config", config.retailMediaNetwork?.toJson().toString())
                    // Unlike the other sections, a missing data collector is stored as a default
                    // DataCollector's JSON.
                    val collector = config.dataCollector ?: DataCollector()
                    SdkUtils.setStringPreference(context, "data_collector", collector.toJson().toString())
                    // The host hears about the new config before any queued success callback, and
                    // failure callbacks are dropped because this fetch succeeded.
                    fetcher.host.invoke(config)
                    fetcher.failureCallbacks.clear()
                    // The set is copied and cleared before the loop, so each queued callback runs
                    // once for this fetch, and one that throws is only logged without stopping the
                    // rest.
                    val callbacks = ArrayList(fetcher.successCallbacks)
                    fetcher.successCallbacks.clear()
                    for (cb in callbacks) {
                        if (cb != null) {
                            try {
                                cb.invoke(config)
                            } catch (e: Throwable) {
                                LogWriter.debug("execute success runnable failed: %s", cb)
                            }
                        }
                    }
                } else {
                    LogWriter.debug("failed fetching remote config")
                    RemoteConfigFetcher.onFetchFailed(fetcher, context, null)
                }
                // Reset only after all callbacks ran, so a fetch called from inside a callback
                // still sees a request in progress.
                fetcher.fetching = false
            }
            else -> {
                // The result must be a Throwable here; anything else fails with a
                // ClassCastException.
                val error = result as Throwable
                LogWriter.error(error, "failed fetching remote config")
                val prefs = storage.preferences
                // Worked through with COOL_DOWN_SECONDS 43200 and FALLBACK_SECONDS 1800: the
                // stored time is requestTime - 41400, so now - lastFetch reaches 43200 after 1800
                // seconds.
                prefs.edit {
                    putString(PrefKeyEncoder.encodeKey("remoteConfig"), PrefsWrapper.encodeValue(storage, JSONObject().toString()))
                    // Backdate the fetch time so the next fetch is allowed after FALLBACK_SECONDS instead of the full cool-down.
                    putString(PrefKeyEncoder.encodeKey("lastFetchRemoteConfigTime"), PrefsWrapper.encodeValue(storage, (requestTime - RemoteConfigFetcher.COOL_DOWN_SECONDS + RemoteConfigFetcher.FALLBACK_SECONDS).toString()))
                }
                // onFetchFailed does not touch fetching, so the flag is cleared after it returns.
                RemoteConfigFetcher.onFetchFailed(fetcher, context, error)
                fetcher.fetching = false
            }
        }
    }
}
