package app.remoteconfig

import org.json.JSONArray
import org.json.JSONObject

/** A fetched config: its values, its rollouts metadata and its template version. */
class ConfigContainer(
    @JvmField val configs: JSONObject,
    @JvmField val rolloutsMetadata: JSONArray,
    @JvmField val version: Long,
)
