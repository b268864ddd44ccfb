package app.remote.token

import android.content.Context
import app.compat.util.SdkUtils
import app.http.ResultDispatcher
import config.ConfigHolder

/** Where the event batches go: the device-backend endpoint from the remote config, and the failure count. */
class ConfigRecord(val context: Context, val restClient: ResultDispatcher) {

    val config: ConfigHolder = ConfigHolder(context)


    /** The events URL under `dback_endpoint`; empty while no remote config was stored. */
    fun url(): String {
        val endpoint = SdkUtils.getStringPreference(context, "dback_endpoint", null)
        return if (endpoint.isNullOrEmpty()) "" else "$endpoint/events"
    }

    fun errorCount(): Long = SdkUtils.getLongPreference(0L, context, "errors")

}
