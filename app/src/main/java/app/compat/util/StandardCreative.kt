/*
 * Reads a notification creative JSON into typed fields once, at construction, using a default for
 * every missing key. Only channelId is mutable, and NotificationHelper overwrites it when it
 * creates a sound channel. Because jsonObject is the only constructor property, the data class's
 * equals, hashCode and copy depend on it alone.
 */
package app.compat.util

import logging.SdkLogger as LogWriter
import org.json.JSONArray
import org.json.JSONObject

data class StandardCreative(val jsonObject: JSONObject) {
    val title: String = jsonObject.optString("title", "Empty title")
    val message: String = jsonObject.optString("message", "Empty message")
    val subText: String = jsonObject.optString("subText", "")
    val headsUp: Boolean = jsonObject.optBoolean("headsUp", false)
    val bgColor: String = jsonObject.optString("bgColor", "")
    val bgColor2: String = jsonObject.optString("bgColor2","")
    val accentColor: String = jsonObject.optString("accentColor", "")
    val textColor: String = jsonObject.optString("textColor", "")
    val imageUrl: String = jsonObject.optString("imageUrl", "")
    val q10Flag: Boolean = jsonObject.optBoolean("q10CF", false)
    /**
     * Defaults to true, so images are resized unless the payload sets "resize_image" to false.
     */
    val resizeImage: Boolean = jsonObject.optBoolean("resize_image", true)
    val bgGif: String = jsonObject.optString("bgGif", "")
    val showTextOnly: Boolean = jsonObject.optBoolean("showTextOnly", false)
    /**
     * -1 is the value used when the payload has no "notificationId".
     */
    val notificationId: Long = jsonObject.optLong("notificationId", -1)
    val deepLink: String = jsonObject.optString("deepLink","")
    /**
     * Null when the key is missing or does not hold a JSON array; the same applies to qgPayload
     * with a JSON object.
     */
    val actions: JSONArray? = jsonObject.optJSONArray("actions")
    val poll: Boolean = jsonObject.optBoolean("poll", false)
    val bigImageUrl: String = jsonObject.optString("bigImageUrl","")
    /**
     * Defaults to true when the key is absent.
     */
    val isCompatibleNetworkType: Boolean = jsonObject.optBoolean("isCompatibleNetworkType", true)
    val soundUrl: String = jsonObject.optString("soundUrl", "")
    val qgPayload: JSONObject? = jsonObject.optJSONObject("qgPayload")
    var channelId: String = jsonObject.optString("channelId", "")
    /**
     * Serialized once, so a later change to channelId does not appear in rawJson.
     */
    val rawJson: String = jsonObject.toString()

    init {
        LogWriter.logger.debug("jsonObject: %s", jsonObject)
    }
}
