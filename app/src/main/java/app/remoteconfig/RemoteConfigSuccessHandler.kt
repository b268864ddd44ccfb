/*
 * Checks a remote config response before it reaches the success callback. A null body, a payload
 * that fails to decode, missing endpoints or a null or blank dbackEndpoint each log a message,
 * call retryWithBackoff with its own error object and return early. Only a config passing all four
 * checks reaches onSuccess.
 */
package app.remoteconfig

import androidx.datastore.preferences.protobuf.p0_2
import app.sdk.ConfigFetchCallback
import analytics.EventClient
import logging.SdkLogger as LogWriter
import org.json.JSONObject

internal class RemoteConfigSuccessHandler(
    private val fetcher: EventClient,
    private val onSuccess: ConfigFetchCallback,
    private val onFailure: ConfigFetchCallback,
    private val requestId: Int
) : (JSONObject?, Map<*, *>?) -> Unit {
    override fun invoke(result: JSONObject?, metadata: Map<*, *>?) {
        val respData = result
        if (respData == null) {
            LogWriter.log("No data for remote config")
            fetcher.retryWithBackoff(onSuccess, onFailure, requestId, NoDataError)
            return
        }

        // Parses the response JSON into a RemoteConfig
        val remoteConfig = try {
            // The body is turned back into a string first; any Exception thrown here is caught
            // below and retried as DecodeError.
            p0_2.a(respData.toString())
        } catch (e: Exception) {
            LogWriter.logError(e, "Failed to decode remote config")
            fetcher.retryWithBackoff(onSuccess, onFailure, requestId, DecodeError)
            return
        }

        val endpoints = remoteConfig.endpoints ?: run {
            LogWriter.log("Failed to decode endpoints")
            fetcher.retryWithBackoff(onSuccess, onFailure, requestId, EndpointsDecodeError)
            return
        }

        // isNullOrBlank also rejects an empty or whitespace-only value such as " ".
        if (endpoints.dbackEndpoint.isNullOrBlank()) {
            LogWriter.log("Failed to decode dback")
            fetcher.retryWithBackoff(onSuccess, onFailure, requestId, DbackDecodeError)
            return
        }

        // onSuccess receives the whole decoded config, not only its endpoints.
        onSuccess(remoteConfig)
    }
}
