/*
 * Rewrites incoming deep-link URIs into UTM and asi query parameters. It also keeps a persisted,
 * time-limited list of deep-link records and builds one merged attribution JSON from them.
 * addRecord inserts a record, loadRecords drops records older than the configured window, and
 * storeRecords sorts, merges and rewrites storage when the list changed. getAttribution serves the
 * merged JSON and its expiryTime from fields until they expire. Record work runs under the
 * instance lock, and a window of zero in the data_collector preference turns attribution off.
 */
package deeplink

import android.content.Context
import android.net.Uri
import app.compat.util.AppUtils
import app.compat.util.DeepLinkParams
import app.compat.util.SdkUtils
import app.remoteconfig.DataCollector
import app.common.DataCollectorParser
import encoding.PrefKeyEncoder
import logging.SdkLogger as Logger
import org.json.JSONObject
import prefs.PrefsFactory
import prefs.PrefsWrapper

class AttributionTracker {
    companion object {
        /**
         * Tries three sources in turn and uses only the first that adds anything: gclid or gclsrc,
         * then the cs family, then utm_source inside a dl value. Parameters are only appended,
         * never removed, and the uri comes back unchanged when nothing applies. For example,
         * ?gclid=abc becomes ?gclid=abc&utm_source=google&utm_medium=cpc&utm_campaign=abc.
         */
        fun appendUtmParameters(uri: Uri): Uri {
            var modified = false
            val builder = uri.buildUpon()
            val gclid = uri.getQueryParameters("gclid")
            val gclsrc = uri.getQueryParameters("gclsrc")
            if (gclid?.isNotEmpty() == true || gclsrc?.isNotEmpty() == true) {
                builder.appendQueryParameter("utm_source", "google")
                builder.appendQueryParameter("utm_medium", "cpc")
                modified = true
                if (gclid?.isNotEmpty() == true) {
                    for (utm in gclid) {
                        builder.appendQueryParameter("utm_campaign", utm)
                    }
                }
                if (gclsrc?.isNotEmpty() == true) {
                    for (platform in gclsrc) {
                        builder.appendQueryParameter("utm_source_platform", platform)
                    }
                }
            }
            // Reached only when no gclid or gclsrc was present; cm, cn, cc and ck are copied only
            // if cs has at least one value.
            if (!modified) {
                val cs = uri.getQueryParameters("cs")
                if (cs?.isNotEmpty() == true) {
                    for (utm in cs) {
                        builder.appendQueryParameter("utm_source", utm)
                        modified = true
                    }
                    val cm = uri.getQueryParameters("cm")
                    for (utm in cm) {
                        builder.appendQueryParameter("utm_medium", utm)
                    }
                    val cn = uri.getQueryParameters("cn")
                    for (utm in cn) {
                        builder.appendQueryParameter("utm_campaign", utm)
                    }
                    val cc = uri.getQueryParameters("cc")
                    for (utm in cc) {
                        builder.appendQueryParameter("utm_content", utm)
                    }
                    val ck = uri.getQueryParameters("ck")
                    for (utm in ck) {
                        builder.appendQueryParameter("utm_term", utm)
                    }
                }
                if (!modified) {
                    // Each dl value is parsed as its own URI. When it carries utm_source, every
                    // listed tracking parameter it holds is copied onto this uri. A value that
                    // throws is logged and skipped.
                    val documentLocation = uri.getQueryParameters("dl")
                    if (documentLocation?.isNotEmpty() == true) {
                        for (location in documentLocation) {
                            try {
                                val locationUri = Uri.parse(location)
                                val utm = locationUri.getQueryParameters("utm_source")
                                if (utm.isNotEmpty()) {
                                    modified = true
                                    for (key in DeepLinkParams.UNIVERSAL_ANALYTICS_LINK_TRACK_PARAMS) {
                                        val values = locationUri.getQueryParameters(key)
                                        if (values?.isNotEmpty() == true) {
                                            for (value in values) {
                                                builder.appendQueryParameter(key, value)
                                            }
                                        }
                                    }
                                }
                            } catch (t: Throwable) {
                                Logger.error(t, "parse document location failed: %s", location)
                            }
                        }
                    }
                }
            }
            return if (modified) builder.build() else uri
        }

        /**
         * Copies the values of the query parameter named by asiParameter into asi; with
         * asiParameter "src", ?src=x becomes ?src=x&asi=x. Nothing changes when the name is null
         * or empty, when asi is already present, or when the named parameter is absent.
         */
        fun appendAsiParameter(uri: Uri, asiParameter: String?): Uri {
            if (!asiParameter.isNullOrEmpty()) {
                val asi = uri.getQueryParameters("asi")
                if (asi.isEmpty()) {
                    val asiValue = uri.getQueryParameters(asiParameter)
                    if (asiValue.isNotEmpty()) {
                        val builder = uri.buildUpon()
                        for (value in asiValue) {
                            builder.appendQueryParameter("asi", value)
                        }
                        return builder.build()
                    }
                }
            }
            return uri
        }
    }

    /**
     * Merged attribution from the last storeRecords or update call; getAttribution returns it only
     * while expiryTime is in the future.
     */
    var attribution: JSONObject? = null
    /** The previous app launch, in milliseconds; 0 until a session or a deep link reads it. */
    var lastAppLaunchedTime: Long = 0L
    /**
     * Wall-clock milliseconds after which the cached attribution is rebuilt; 0 forces a reload on
     * the next read.
     */
    var expiryTime: Long = 0L
    var lastLoadTime: Long = 0L

    /**
     * Returns null whenever the configured window is 0, without touching storage. Otherwise it
     * serves the cache until expiryTime, and after that loadRecords refreshes it, which may also
     * prune and rewrite the stored records.
     */
    fun getAttribution(context: Context): JSONObject? {
        synchronized(this) {
            val dataCollectorJson = SdkUtils.getStringPreference(context, "data_collector", null)
            val dataCollector = if (dataCollectorJson != null) DataCollectorParser.parse(dataCollectorJson) else DataCollector()
            return if (dataCollector.deepLinkAttributionWindow != 0L) {
                if (attribution != null && expiryTime > System.currentTimeMillis()) {
                    attribution
                } else {
                    loadRecords(context)
                    attribution
                }
            } else {
                null
            }
        }
    }

    /**
     * Only keys in DEEP_LINK_TRACK_PARAMS are kept, with repeated values joined by commas, so
     * ?utm_source=a&utm_source=b stores "a,b". The record is stamped with the window in force at
     * call time, and a null uri logs and stores nothing.
     */
    fun addRecord(context: Context, uri: Uri?, timestamp: Long) {
        val record = if (uri != null) {
            val url = uri.toString()
            val map = LinkedHashMap<String, String>()
            for (key in DeepLinkParams.DEEP_LINK_TRACK_PARAMS) {
                val values = uri.getQueryParameters(key)
                if (values?.isNotEmpty() == true) {
                    val value = values.joinToString(separator = ",")
                    map[key] = value
                }
            }
            val dataCollectorJson = SdkUtils.getStringPreference(context, "data_collector", null)
            val dataCollector = if (dataCollectorJson != null) DataCollectorParser.parse(dataCollectorJson) else DataCollector()
            DeepLinkRecord(timestamp, map, url, dataCollector.deepLinkAttributionWindow)
        } else {
            null
        }
        if (record != null) {
            Logger.debug("start add deep link record: %s", uri)
            try {
                // Loading and storing hold one lock, so a record added at the same time is kept.
                synchronized(this) {
                    val array = loadRecords(context)
                    // The new record goes first, but storeRecords sorts by timestamp anyway, so an
                    // older caller timestamp still lands in its place; forceUpdate true makes
                    // storage always rewrite.
                    val arrayList = ArrayList<DeepLinkRecord>(array.size + 1)
                    arrayList.add(record)
                    arrayList.addAll(array)
                    storeRecords(context, arrayList, true)
                }
            } catch (t: Throwable) {
                Logger.error(t, "update deep link records: %s", uri)
            }
            Logger.debug("finish add deep link record: %s", uri)
        } else {
            Logger.debug("add deep link record but invalid uri: %s", uri)
        }
    }

    fun loadRecords(context: Context): List<DeepLinkRecord> {
        synchronized(this) {
            val dataCollectorJson = SdkUtils.getStringPreference(context, "data_collector", null)
            val dataCollector = if (dataCollectorJson != null) DataCollectorParser.parse(dataCollectorJson) else DataCollector()
            val attributionWindow = dataCollector.deepLinkAttributionWindow
            if (attributionWindow != 0L) {
                // Entries for which parseDeepLinkRecord returns null are skipped rather than
                // failing the load.
                val records = PrefsFactory.create(context, "deep_link").getStringSet("deep_link_records", null)?.mapNotNull { AppUtils.parseDeepLinkRecord(it) }
                if (!records.isNullOrEmpty()) {
                    val recordSize = records.size
                    // The window is in seconds, so a window of 86400 drops every record stamped
                    // more than one day before now. Storage is rewritten only when some record was
                    // dropped.
                    val threshold = System.currentTimeMillis() - attributionWindow * 1000L
                    val filteredRecords = records.filterTo(ArrayList()) { threshold > 0L && it.timestamp >= threshold }
                    return storeRecords(context, filteredRecords, recordSize != filteredRecords.size)
                } else {
                    attribution = null
                    expiryTime = 0L
                    return emptyList()
                }
            } else {
                attribution = null
                expiryTime = 0L
                return emptyList()
            }
        }
    }

    fun storeRecords(context: Context, records: ArrayList<DeepLinkRecord>, forceUpdate: Boolean): ArrayList<DeepLinkRecord> {
        val result = ArrayList<DeepLinkRecord>()
        val attributionJson = JSONObject()
        // Newest first, so the first record that carries a key is also the newest one that has it.
        for (record in records.sortedByDescending { it.timestamp }) {
            var recordJson: JSONObject? = null
            // A record with no parameters yields no JSON and so never reaches the result.
            if (record.parameters.isNotEmpty()) {
                recordJson = JSONObject()
                recordJson.put("timestamp", record.timestamp)
                recordJson.put("url", record.url)
                recordJson.put("attribution_window", record.attributionWindow)
                for (key in DeepLinkParams.DEEP_LINK_ATTRIBUTION_PARAMS) {
                    val value = record.parameters[key]
                    if (!value.isNullOrEmpty()) {
                        recordJson.put(key, value)
                        if ("asi" == key) {
                            recordJson.put("asi_timestamp", record.timestamp)
                        }
                    }
                }
            }
            if (recordJson != null) {
                // Each attribution parameter is taken from the first record that carries it
                var isUpdated = false
                for (key in DeepLinkParams.DEEP_LINK_ATTRIBUTION_PARAMS) {
                    if (recordJson.has(key) && !attributionJson.has(key)) {
                        attributionJson.put(key, recordJson.opt(key))
                        isUpdated = true
                    }
                }
                // A record is kept only if it supplies a key that no newer record had. If a newer
                // record already gave utm_source and an older one holds only utm_source, the older
                // one is dropped; if the older one also holds utm_medium, it stays.
                if (isUpdated) {
                    result.add(record)
                }
            }
        }
        attribution = attributionJson
        // result is in descending order, so last() is the oldest kept record. Expiry is its
        // timestamp plus the current window: oldest at T with a window of 3600 gives T +
        // 3,600,000.
        expiryTime = if (result.isEmpty()) {
            0L
        } else {
            val lastTimestamp = result.last().timestamp
            val dataCollectorJson = SdkUtils.getStringPreference(context, "data_collector", null)
            val dataCollector = if (dataCollectorJson != null) DataCollectorParser.parse(dataCollectorJson) else DataCollector()
            lastTimestamp + dataCollector.deepLinkAttributionWindow * 1000L
        }
        // Storage is left untouched when nothing was dropped and no write was forced.
        return if (!forceUpdate && result.size == records.size) {
            result
        } else {
            Logger.debug("attribution records updated: %s", attribution)
            val prefs = PrefsFactory.create(context, "deep_link")
            val editor = prefs.preferences.edit()
            // Persists each kept record with its full parameter map, not only the attribution
            // keys; identical JSON strings collapse into one set entry.
            val values = result.map { record ->
                JSONObject().apply {
                    put("timestamp", record.timestamp)
                    put("url", record.url)
                    put("attribution_window", record.attributionWindow)
                    for ((key, value) in record.parameters) {
                        put(key, value)
                    }
                }.toString()
            }.toSet()
            val key = PrefKeyEncoder.encodeKey("deep_link_records")
            editor.putStringSet(key, values.map { PrefsWrapper.encodeValue(prefs, it) }.toSet())
            editor.apply()
            result
        }
    }

    /** Replaces the cached attribution; a null [expiryTime] lets it expire at once. */
    fun update(attribution: JSONObject?, expiryTime: Long?) {
        synchronized(this) {
            this.attribution = attribution
            this.expiryTime = expiryTime ?: 0L
        }
    }
}
