/*
 * Handles a completed request's body and headers, which may be null, and routes them by kind. The
 * user server branch caches the body, or falls back to cached data when the body is null. The
 * error branch raises a stored "errors" count on any unusable body. The event branch only logs and
 * reports success to the bridge. Headers are passed along, but no handler reads them, and
 * eventLogged also ignores the body. ErrorCallback handles the thrown-exception side with the same
 * argument order.
 */
package app.compat.util

import android.content.Context
import callbacks.AsyncResultCallback
import app.events.RequestFailureCallback
import app.remote.token.ConfigRecord
import app.listeners.ErrorListener
import logging.SdkLogger as LogWriter
import app.reactnative.ReactHostBridge
import storage.CacheStorage
import app.tracking.InvalidResponse
import config.ConfigHolder
import org.json.JSONException
import org.json.JSONObject

/**
 * One class serves three call sites. kind picks the handler and how the three Any arguments are
 * cast. 0 is the user server fetch, 1 is error counting, and any other value is the logged event.
 * A mismatched kind throws ClassCastException.
 */
class ResponseCallback(
    private val owner: Any,
    private val callback: Any,
    private val processData: Any?,
    private val kind: Int
) : (JSONObject?, Map<String?, String?>?) -> Unit {
    override fun invoke(response: JSONObject?, headers: Map<String?, String?>?) {
        when (kind) {
            0 -> userDetailsFetched(response, owner as ConfigHolder, callback as FailureCallback, processData as CampaignPayloadHandler)
            1 -> countErrors(response, processData as ErrorListener, owner as ConfigRecord, callback as RequestFailureCallback, headers)
            else -> eventLogged(response, owner as JSONObject, headers, callback as ReactHostBridge, processData as AsyncResultCallback?)
        }
    }

    // Caches the user server response; without one, falls back to the cached data
    private fun userDetailsFetched(response: JSONObject?, configHolder: ConfigHolder, failureCallback: FailureCallback, campaignPayloadHandler: CampaignPayloadHandler) {
        // A null body counts as a failed fetch. It gets the same cache fallback as ErrorCallback
        // but is reported as EmptyResultException.INSTANCE.
        if (response == null) {
            val userServerData = ConfigHolder.getCachedUserServer(configHolder)
            if (userServerData != null) {
                campaignPayloadHandler.invoke(userServerData)
                LogWriter.logger.warn("User server fetching error, using cache data")
            }
            failureCallback.invoke(EmptyResultException.INSTANCE)
            return
        }
        // configHolder.value must already hold a CacheStorage. A null value raises the same
        // exception an uninitialized lateinit would.
        val cacheStorage = configHolder.value as CacheStorage?
            ?: throw UninitializedPropertyAccessException("lateinit property cacheStorage has not been initialized")
        // The body is written to the cache before the handler receives it.
        cacheStorage.put("user_server", 300, response)
        campaignPayloadHandler.invoke(response)
    }

    // Counts failed responses under "errors" and reports success otherwise
    private fun countErrors(response: JSONObject?, errorListener: ErrorListener, configRecord: ConfigRecord, functionCallback: RequestFailureCallback, headers: Map<String?, String?>?) {
        // Three cases count as errors: a null body, a "success" key that is missing or not
        // boolean, and "success" set to false. Each one stores the current errorCount() plus one
        // under "errors" (for example, 2 becomes 3) and reports InvalidResponse.
        if (response == null) {
            LogWriter.logger.warn("Null response")
            SdkUtils.setLongPreference(configRecord.errorCount() + 1, configRecord.config.value as Context, "errors")
            functionCallback.invoke(InvalidResponse)
            return
        }
        val success: Boolean
        try {
            // getBoolean throws JSONException when the key is absent or its value cannot be read
            // as a boolean.
            success = response.getBoolean("success")
        } catch (ex: JSONException) {
            LogWriter.logger.warn("Invalid response")
            SdkUtils.setLongPreference(configRecord.errorCount() + 1, configRecord.config.value as Context, "errors")
            functionCallback.invoke(InvalidResponse)
            return
        }
        if (!success) {
            LogWriter.logger.warn("Invalid response")
            SdkUtils.setLongPreference(configRecord.errorCount() + 1, configRecord.config.value as Context, "errors")
            functionCallback.invoke(InvalidResponse)
            return
        }
        // Success does not reset the stored error count.
        errorListener.invoke(true)
    }

    private fun eventLogged(response: JSONObject?, jsonObject: JSONObject, headers: Map<String?, String?>?, reactHostBridge: ReactHostBridge, promise: AsyncResultCallback?) {
        LogWriter.logger.debug("logEvent success: %s", jsonObject)
        // The promise is resolved with a null result.
        ReactHostBridge.postCallbacks(reactHostBridge, promise, null)
    }
}
