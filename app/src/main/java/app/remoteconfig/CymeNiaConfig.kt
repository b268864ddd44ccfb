/*
 * Carries a key and two host values and writes them into a flat JSONObject, leaving out keys whose
 * value is null.
 */
package app.remoteconfig

import org.json.JSONObject

data class CymeNiaConfig(
    val apiKey: String?,
    val socketHost: String?,
    val apiHost: String?
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("apiKey", apiKey)
            .put("socketHost", socketHost)
            .put("apiHost", apiHost)
    }
}
