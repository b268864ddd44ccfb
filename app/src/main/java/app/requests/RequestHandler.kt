package app.requests

import app.state.ActivityStateHolder
import org.json.JSONObject

/** Builds the request settings for a state (ImageDownloader's merged role). */
interface RequestHandler {
    fun createConfig(state: ActivityStateHolder?, settings: JSONObject?): RequestConfig?
}
