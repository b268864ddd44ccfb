/*
 * Holds the retail media network marketplace id and two optional strings, which toJson writes into
 * a flat JSONObject.
 */
package app.remoteconfig

import org.json.JSONObject

data class RmnConfig(
    val marketPlaceId: Int,
    val api: String?,
    val event: String?
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("marketPlaceId", marketPlaceId)
            .put("api", api)
            .put("event", event)
    }
}
