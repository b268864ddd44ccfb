package app.notification.storage

import app.compat.util.RecommendationCallback
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.contract.NotificationStorageContract
import app.cymenia.MixedCallback
import callbacks.AsyncResultCallback
import logging.SdkLogger as Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Provides access to the device notification storage.
 */
internal class NotificationStorage(val coordinator: SdkCoordinator) : NotificationStorageContract {

    val requestHandler = MixedCallback(this)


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
    ) = coordinator.getRecommendation(scenarioId, modelId, customFields, asyncResult)

    /**
     * Sets the maximum number of notifications to be stored
     *
     * @param max The maximum number of notifications to be stored
     */
    override fun setMaxNumStoredNotifications(max: Long) {
        // The context is held weakly, so if it has been collected the limit is silently not saved.
        val context = coordinator.contextRef.get() ?: return
        SdkUtils.setLongPreference(max, context, "maxNumStoredNotifications")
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
    ) = SdkCoordinator.logRecommendationClicked(scenarioId, modelId, productId, recommendationId)

    /**
     * Gets the stored notifications
     *
     * @return All the stored notification items in the string representation
     */
    override fun getStoredNotificationString(): String {
        // With no context this returns an empty string rather than "[]", so callers cannot always
        // parse the result as a JSON array.
        val context = coordinator.contextRef.get() ?: return ""
        return SdkUtils.getPreferences(context)
            .getString("notificationStringArray", "[]")!!
    }

    /**
     * Enables the storing of push notifications to get them at a later time
     */
    override fun enablePushNotificationStorage() {
        val context = coordinator.contextRef.get() ?: return
        SdkUtils.setBooleanPreference(context, "pushNotificationStorageEnabled", true)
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
    ) = coordinator.getRecommendation(scenarioId, null, customFields, asyncResult)

    /**
     * Clears all the stored notifications
     */
    override fun clearStoredNotifications() {
        // Writing "[]" instead of removing the key keeps later reads parseable as an empty array.
        val context = coordinator.contextRef.get() ?: return

        //Reset Notification String Array to empty string array json
        SdkUtils.setStringPreference(context, "notificationStringArray", "[]")
    }

    /**
     * Removes the stored notification based on the index number of it
     *
     * @param index Index number for the stored message
     */
    override fun removeStoredNotification(index: Int) {
        val context = coordinator.contextRef.get() ?: return

        // A missing key reads as "[]", so an empty store parses to a zero-length array.
        val storageJson = SdkUtils.getPreferences(context)
            .getString("notificationStringArray", "[]")

        // This stays null if the stored text is not a JSON array, and the call below then changes
        // nothing.
        var notificationStorageArray: JSONArray? = null
        try {
            notificationStorageArray = JSONArray(storageJson)
        } catch (e: JSONException) {
            Logger.error(e, "Error in loading notificationStorageJson in to array")
        }

        val newNotificationStorageArray = JSONArray()
        // Negative or too-large indexes, and unparsable storage, leave the stored array untouched.
        if (index < 0 || notificationStorageArray == null || index >= notificationStorageArray.length()) {
            return
        }

        // Every other item is copied in order, so later items shift down by one. For example, [a,
        // b, c] with index 1 becomes [a, c].
        for (i in 0 until notificationStorageArray.length()) {
            if (i != index) {
                try {
                    newNotificationStorageArray.put(notificationStorageArray.get(i))
                } catch (e: JSONException) {
                    Logger.error(e, "Exception")
                }
            }
        }

        // The whole array is rewritten, replacing the previous stored string.
        SdkUtils.setStringPreference(
            context,
            "notificationStringArray",
            newNotificationStorageArray.toString()
        )
    }
}
