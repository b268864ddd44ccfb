package app.notification.storage

import android.app.Activity
import bridge.BridgeError
import callbacks.AsyncResultCallback
import app.compat.util.RecommendationCallback
import app.contract.NotificationStorageContract
import app.sdk.SdkManager as SdkCore
import logging.SdkLogger as Logger
import java.lang.ref.WeakReference
import org.json.JSONObject
import android.content.Context

/**
 * Same as [NotificationStorage] but for when the SDK is not initialized.
 */
internal class NotReadyNotificationStorage : NotificationStorageContract {

    /**
     * Calls made before initialization keep these values only in this instance. Nothing here
     * writes them to preferences.
     */
    var maxStoredNotifications: Long? = null
    private var pushStorageEnabled: Boolean? = null
    var enablePushNotificationStorage: Boolean?
        get() = pushStorageEnabled
        set(value) {
            pushStorageEnabled = value
        }
    var inAppCampaignVisible: Boolean? = null
    var inAppCurrActivity: WeakReference<Activity>? = null
    var currentActivity: WeakReference<Activity>?
        get() = inAppCurrActivity
        set(value) {
            inAppCurrActivity = value
        }

    private var contextRef: WeakReference<Context>? = null
    private var initialized: Boolean? = null

    private fun assertNotReady() = SdkCore.checkInitialized()

    /**
     * Sends a request with a model.
     *
     * @param scenarioId   The scenario ID.
     * @param modelId      The model ID.
     * @param customFields The custom properties.
     * @param asyncResult  The callback that receives the result.
     */
    override fun sendRequestForModel(
        scenarioId: String?,
        modelId: String?,
        customFields: JSONObject?,
        asyncResult: AsyncResultCallback
    ) {
        // The error is reported before completing, so a waiting caller always gets both signals,
        // in that order.
        assertNotReady()
        asyncResult.onError(BridgeError.ModuleNotInitialized, null, null)
        asyncResult.complete()
    }

    /**
     * Sets the maximum number of notifications to be stored
     *
     * @param max The maximum number of notifications to be stored
     */
    override fun setMaxNumStoredNotifications(max: Long) {
        // Unlike the other calls, this one never runs the initialization check. It only logs and
        // records the value.
        Logger.log("setMaxNumStoredNotifications but not ready: %d", max)
        maxStoredNotifications = max
    }

    /**
     * Reports the recommendation
     *
     * @param scenarioId       The scenario ID
     * @param modelId          The model ID
     * @param productId        The product ID
     * @param recommendationId The recommendation ID
     */
    override fun reportRecommendation(
        scenarioId: String,
        modelId: String,
        productId: String,
        recommendationId: String
    ) = assertNotReady()

    /**
     * Gets the stored notifications
     *
     * @return All the stored notification items in the string representation
     */
    override fun getStoredNotificationString(): String {
        assertNotReady()
        // This returns an empty string, not "[]", matching the initialized storage when its
        // context is gone.
        return ""
    }

    /**
     * Enables the storing of push notifications to get them at a later time
     */
    override fun enablePushNotificationStorage() {
        Logger.log("enablePushNotificationStorage but not ready")
        // The flag is recorded before the initialization check runs.
        pushStorageEnabled = true
        assertNotReady()
    }

    /**
     * Sends a request
     *
     * @param scenarioId   The scenario ID.
     * @param customFields The custom properties.
     * @param asyncResult  The callback that receives the result.
     */
    override fun sendRequest(
        scenarioId: String?,
        customFields: JSONObject?,
        asyncResult: RecommendationCallback
    ) {
        assertNotReady()
        asyncResult.onError(BridgeError.ModuleNotInitialized, null, null)
        asyncResult.complete()
    }

    /**
     * Clears all the stored notifications
     */
    override fun clearStoredNotifications() = assertNotReady()

    /**
     * Removes the stored notification based on the index number of it
     *
     * @param index Index number for the stored message
     */
    override fun removeStoredNotification(index: Int) = assertNotReady()
}
