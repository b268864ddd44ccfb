package app.compat.util

import android.content.Context
import callbacks.AsyncResultCallback
import app.events.ClientConfig
import app.remote.token.ConfigRecord
import app.listeners.ErrorListener
import logging.Logger3 as LogWriter
import app.reactnative.ReactHostBridge
import storage.CacheStorage
import app.tracking.InvalidResponse
import config.ConfigHolder
import app.compat.util.EmptyResultException.INSTANCE as ServiceLogger
import app.compat.util.SdkUtils as Prefs
import org.json.JSONException
import org.json.JSONObject

/**
 * One class serves three call sites. enum picks the handler and how the three Any arguments are
 * cast. 0 is the user server fetch, 1 is error counting, and any other value is the logged event.
 * A mismatched enum throws ClassCastException.
 */
class ResponseCallback(
    private val _this: Any,
    private val callback: Any,
    private val processData: Any?,
    private val enum: Int
) : Function2<JSONObject?, Map<String?, String?>?, kotlin.Unit> {
    
    @Override
    override fun invoke(p1: JSONObject?, p2: Map<String?, String?>?): kotlin.Unit {
        when (enum) {
            0 -> INVOKE(p1, _this as ConfigHolder, callback as FailureCallback, processData as CampaignPayloadHandler)
            1 -> INVOKE(p1, processData as ErrorListener, _this as ConfigRecord, callback as ClientConfig, p2)
            else -> INVOKE(p1, _this as JSONObject, p2, callback as ReactHostBridge, processData as AsyncResultCallback?)
        }
    }

    // Caches the user server response; without one, falls back to the cached data
    private fun INVOKE(response: JSONObject?, configHolder: ConfigHolder, failureCallback: FailureCallback, campaignPayloadHandler: CampaignPayloadHandler): kotlin.Unit {
        if (response == null) {
            val userServerData = ConfigHolder.getCachedUserServer(configHolder)
            if (userServerData != null) {
                campaignPayloadHandler.invoke(userServerData)
                LogWriter.logger.warn("User server fetching error, using cache data")
            }
            // Failure is reported even after cached data was delivered.
            failureCallback.invoke(ServiceLogger)
            return
        }
        val cacheStorage = configHolder.value as CacheStorage?
            ?: throw UninitializedPropertyAccessException("lateinit property cacheStorage has not been initialized")
        // Stored before the handler runs, so the cache keeps this response even if the handler
        // throws.
        cacheStorage.put("user_server", 300, response)
        campaignPayloadHandler.invoke(response)
    }

    // Counts failed responses under "errors" and reports success otherwise
    private fun INVOKE(response: JSONObject?, errorListener: ErrorListener, configRecord: ConfigRecord, functionCallback: ClientConfig, headers: Map<String?, String?>?): kotlin.Unit {
        // A null response, an unparsable "success" and a false "success" each raise the stored
        // "errors" count by one and report InvalidResponse.
        if (response == null) {
            LogWriter.logger.warn("Null response")
            val e = configRecord.getErrorCount() + 1
            Prefs.setLongPreference(e, (configRecord.holder as ConfigHolder).value as Context, "errors")
            functionCallback.invoke(InvalidResponse)
            return
        }
        val success: Boolean
        try {
            // Throws when "success" is missing or not a boolean, and that counts as an invalid
            // response.
            success = response.getBoolean("success")
        } catch (ex: JSONException) {
            LogWriter.logger.warn("Invalid response")
            val e = configRecord.getErrorCount() + 1
            Prefs.setLongPreference(e, (configRecord.holder as ConfigHolder).value as Context, "errors")
            functionCallback.invoke(InvalidResponse)
            return
        }
        if (!success) {
            LogWriter.logger.warn("Invalid response")
            val e = configRecord.getErrorCount() + 1
            Prefs.setLongPreference(e, (configRecord.holder as ConfigHolder).value as Context, "errors")
            functionCallback.invoke(InvalidResponse)
            return
        }
        // Only a true success reaches the listener. The error count is not reset here.
        errorListener.invoke(true)
    }

    // Logged event was accepted
    private fun INVOKE(response: JSONObject?, jsonObject: JSONObject, headers: Map<String?, String?>?, reactHostBridge: ReactHostBridge, promise: AsyncResultCallback?): kotlin.Unit {
        LogWriter.logger.debug("logEvent success: %s", jsonObject)
        // The response body and headers are ignored.
        ReactHostBridge.postCallbacks(reactHostBridge, promise, null)
    }
}
