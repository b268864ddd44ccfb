package androidx.datastore.preferences.protobuf

import app.common.CallableUtils
import app.remoteconfig.Airis
import app.remoteconfig.Analytics
import app.remoteconfig.CymeNiaConfig
import app.remoteconfig.Endpoints
import app.remoteconfig.RemoteConfig
import app.remoteconfig.RmnConfig
import app.remoteconfig.RollbarConfig
import org.json.JSONException
import org.json.JSONObject

object p0_2 {
    /**
     * Decodes a remote config, as served or as stored by ConfigFetchCallback. Absent sections are
     * null; text that is not JSON, or a section without its required field, throws JSONException.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun a(json: String): RemoteConfig {
        val o = JSONObject(json)
        return RemoteConfig(
            o.optBoolean("enablePushBooster", false),
            o.optLong("pbFetchInterval", 0L),
            o.optInt("pbMaxCampaigns", 0),
            o.optJSONObject("endpoints")?.let {
                Endpoints(str(it, "dback"), str(it, "user"), str(it, "personalization"), str(it, "recommendation"), str(it, "cstudio"))
            },
            o.optJSONObject("analytics")?.let { a ->
                Analytics(
                    a.optJSONObject("airis")?.let { Airis(str(it, "api"), str(it, "domain"), it.getLong("aggregation")) },
                    a.optJSONObject("rollbar")?.let { RollbarConfig(str(it, "api")) }
                )
            },
            o.optJSONObject("cymeNia")?.let { CymeNiaConfig(str(it, "apiKey"), str(it, "socketHost"), str(it, "apiHost")) },
            o.optJSONObject("retailMediaNetwork")?.let { RmnConfig(it.getInt("marketPlaceId"), str(it, "api"), str(it, "event")) },
            o.optJSONObject("dataCollector")?.let { CallableUtils.parseDataCollector(it.toString()) }
        )
    }

    private fun str(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.optString(key)
}
