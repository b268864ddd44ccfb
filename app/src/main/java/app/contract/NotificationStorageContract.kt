/*
 * Declares eight abstract calls for stored notifications and recommendations, and adds default
 * methods that are only other names for them and forward straight through, so an implementer
 * writes just the abstract ones.
 */
package app.contract

import app.compat.util.RecommendationCallback
import callbacks.AsyncResultCallback
import org.json.JSONObject

/** The AIQUA module API: stored push notifications and recommendations. */
interface NotificationStorageContract {
    fun sendRequestForModel(scenarioId: String?, modelId: String?, customFields: JSONObject?, asyncResult: AsyncResultCallback)

    fun setMaxNumStoredNotifications(max: Long)

    fun reportRecommendation(scenarioId: String, modelId: String, productId: String, recommendationId: String)

    fun getStoredNotificationString(): String

    fun enablePushNotificationStorage()

    fun sendRequest(scenarioId: String?, customFields: JSONObject?, asyncResult: RecommendationCallback)

    fun clearStoredNotifications()

    fun removeStoredNotification(index: Int)

    fun getStoredNotifications(): String = getStoredNotificationString()

    fun deleteNotificationAtIndex(index: Int) = removeStoredNotification(index)

    fun deleteStoredNotifications() = clearStoredNotifications()

    /**
     * The Int overload widens to Long, so both overloads reach the same abstract method.
     */
    fun setMaxNumStoredNotifications(max: Int) = setMaxNumStoredNotifications(max.toLong())

    fun setMaxStoredNotifications(max: Long) = setMaxNumStoredNotifications(max)

    /**
     * A null productId is passed on as an empty string, since reportRecommendation needs a
     * non-null one.
     */
    fun logRecommendationClicked(scenarioId: String, modelId: String, productId: String?, recommendationId: String) =
        reportRecommendation(scenarioId, modelId, productId ?: "", recommendationId)

    fun getRecommendation(scenarioId: String, modelId: String, customFields: JSONObject, asyncResult: AsyncResultCallback) =
        sendRequestForModel(scenarioId, modelId, customFields, asyncResult)

    /**
     * Unlike getRecommendation, this one takes a RecommendationCallback, not any
     * AsyncResultCallback.
     */
    fun fetchByScenario(scenarioId: String?, customFields: JSONObject?, asyncResult: RecommendationCallback) =
        sendRequest(scenarioId, customFields, asyncResult)
}
