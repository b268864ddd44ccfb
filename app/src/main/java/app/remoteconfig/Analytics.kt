/*
 * Groups the optional Airis and Rollbar settings and rebuilds them as a nested JSONObject.
 */
package app.remoteconfig

import org.json.JSONObject

data class Analytics(
    val airis: Airis?,
    val rollbar: RollbarConfig?
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("airis", airis?.let {
                JSONObject()
                    .put("api", it.api)
                    .put("domain", it.domain)
                    .put("aggregation", it.aggregation)
            })
            .put("rollbar", rollbar?.let {
                JSONObject().put("api", it.api)
            })
    }
}
