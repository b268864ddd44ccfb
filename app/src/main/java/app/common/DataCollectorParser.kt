/*
 * Turns stored JSON text into a DataCollector, falling back field by field to a default-built
 * instance; text that does not parse as JSON yields those defaults whole.
 */
package app.common

import app.remoteconfig.DataCollector
import org.json.JSONObject

/** Reads the stored `data_collector` section; absent fields keep DataCollector's defaults. */
object DataCollectorParser {
    @JvmStatic
    fun parse(json: String): DataCollector {
        val defaults = DataCollector()
        val o = try {
            JSONObject(json)
        } catch (e: org.json.JSONException) {
            return defaults
        }
        // isNull covers both a missing asiField and an explicit JSON null, and either case keeps
        // the default.
        return DataCollector(
            o.optLong("batchInterval", defaults.batchInterval),
            o.optLong("deepLinkAttributionWindow", defaults.deepLinkAttributionWindow),
            o.optBoolean("trackInstallReferrer", defaults.trackInstallReferrer),
            o.optBoolean("appendAdvertisingId", defaults.appendAdvertisingId),
            if (o.isNull("asiField")) defaults.asiField else o.optString("asiField")
        )
    }
}
