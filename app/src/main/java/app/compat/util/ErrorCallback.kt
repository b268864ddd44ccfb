/*
 * Reports a failed request for two callers, chosen by place: the user server fetch (0) and event
 * logging (any other value). The three constructor arguments are typed Any and cast in each
 * branch, so a wrong place or argument order throws ClassCastException. The argument positions
 * match those of ResponseCallback for kind 0 and its other kinds, so it acts as that class's
 * failure path.
 */
package app.compat.util

import callbacks.AsyncResultCallback
import logging.SdkLogger as LogWriter
import app.reactnative.ReactHostBridge
import config.ConfigHolder
import org.json.JSONObject

class ErrorCallback(
    private val cacheStorage: Any,
    private val errorCallback: Any,
    private val successCallback: Any?,
    private val place: Int
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        when (place) {
            // For place 0, successCallback must be non-null, because the cast is to a non-null
            // type.
            0 -> fetchUserDetailsFailed(throwable, cacheStorage as ConfigHolder, errorCallback as FailureCallback, successCallback as CampaignPayloadHandler)
            else -> logEventFailed(throwable, successCallback as AsyncResultCallback?, errorCallback as ReactHostBridge, cacheStorage as JSONObject)
        }
    }

    // Falls back to the cached user server data before reporting the failure
    private fun fetchUserDetailsFailed(throwable: Throwable, configHolder: ConfigHolder, failureCallback: FailureCallback, campaignPayloadHandler: CampaignPayloadHandler) {
        val userServerData = ConfigHolder.getCachedUserServer(configHolder)
        if (userServerData != null) {
            campaignPayloadHandler.invoke(userServerData)
            LogWriter.logger.warn("User server fetching error, using cache data")
        }
        // The failure is always reported, even after cached data reached the handler, so a caller
        // can see both callbacks fire for one request.
        failureCallback.invoke(throwable)
    }

    private fun logEventFailed(throwable: Throwable, asyncCallback: AsyncResultCallback?, reactHostBridge: ReactHostBridge, jsonObject: JSONObject) {
        LogWriter.logger.error(throwable, "logEvent failed: %s", jsonObject)
        // The possibly null async callback is handed to the bridge together with the error.
        reactHostBridge.notifyError(asyncCallback, throwable)
    }
}
