/*
 * Holds data-collection settings and writes each one into a JSONObject under the property's own
 * name.
 */
package app.remoteconfig

import org.json.JSONObject

/**
 * Omitted arguments fall back to batchInterval 15, window 0, both flags false and asiField null; a
 * null asiField is dropped from the JSON.
 */
data class DataCollector(
    val batchInterval: Long = 15,
    val deepLinkAttributionWindow: Long = 0,
    val trackInstallReferrer: Boolean = false,
    val appendAdvertisingId: Boolean = false,
    val asiField: String? = null
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("batchInterval", batchInterval)
            .put("deepLinkAttributionWindow", deepLinkAttributionWindow)
            .put("trackInstallReferrer", trackInstallReferrer)
            .put("appendAdvertisingId", appendAdvertisingId)
            .put("asiField", asiField)
    }
}
