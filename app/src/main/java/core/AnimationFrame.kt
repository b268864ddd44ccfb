/*
 * Builds one notification from a bound JSON payload and posts it. bind or setConfig must run
 * before show; otherwise show does nothing. show reads the payload through StandardCreative, picks
 * a channel and adds click and delete intents. It then adds either frame-navigation buttons or the
 * payload's own actions, plus images when they are allowed, and posts under NOTIFICATION_ID. The
 * constructor's type decides which JSON array is read as frames and which flags the button intents
 * carry.
 */
package core

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.compat.util.NotificationHelper
import app.compat.util.SdkUtils
import app.compat.util.StandardCreative
import channels.NotificationManagerHelper
import image.loader.ImageDownloader
import org.json.JSONObject

/**
 * A notification built from a push payload, or from one frame of a carousel, slider or animation
 * push. All are posted under one id, so each frame replaces the one shown before.
 */
class AnimationFrame(private val context: Context, private val type: String) {
    val notificationHelper: NotificationManagerHelper = NotificationManagerHelper.getInstance(context)

    private var config: JSONObject? = null

    /** Keeps a copy: the caller may change [json] for the next frame. */
    fun bind(json: JSONObject) {
        config = JSONObject(json.toString())
    }

    fun setConfig(json: JSONObject) = bind(json)

    fun show() {
        val json = config ?: return
        val creative = StandardCreative(json)
        val helper = NotificationHelper(context, creative, NOTIFICATION_ID)
        val builder = helper.builder
        // Only "tm" and "oau" are taken as given. Any other channel falls back to "pho" when
        // headsUp is set and to "po" otherwise, so channelId "x" with headsUp true posts on "pho".
        builder.setChannelId(
            when (creative.channelId) {
                "tm", "oau" -> creative.channelId
                else -> if (creative.headsUp) "pho" else "po"
            }
        )
        helper.setNotificationSound()
        val icon = context.applicationInfo.icon
        // An icon id of 0 means the application sets no icon, so the platform info icon is used
        // instead.
        builder.setSmallIcon(if (icon != 0) icon else android.R.drawable.ic_dialog_info)
            .setContentTitle(creative.title)
            .setContentText(creative.message)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
        if (creative.subText.isNotEmpty()) builder.setSubText(creative.subText)
        // parseColor gives null for an empty or unparsable colour, and then no accent colour is
        // set.
        parseColor(creative.accentColor)?.let { builder.setColor(it) }

        val click = payloadExtras(creative)
        if (creative.deepLink.isNotEmpty()) click.putString("deepLink", creative.deepLink)
        // For the third argument, click passes 0 and delete passes 1. Buttons pass 2 to 4, or 10
        // plus their index, so no two intents of one notification share that number.
        builder.setContentIntent(helper.createPendingIntent("notification_clicked", creative.notificationId, 0, click))
        builder.setDeleteIntent(helper.createPendingIntent("notification_deleted", creative.notificationId, 1, Bundle()))

        val items = json.optJSONArray(type)
        // Only carousel and slider pushes that do have an array named after their type get prev,
        // next and dismiss buttons. Every other push uses the payload's actions.
        if (items != null && (type == "carousel" || type == "slider")) {
            val pos = json.optInt("pos", 0)
            addAction(helper, builder, creative, 2, "‹", "notify://prev?pos=${pos - 1}")
            addAction(helper, builder, creative, 3, "›", "notify://next?pos=${pos + 1}")
            addAction(helper, builder, creative, 4, "✕", "notify://dismiss")
        } else {
            val actions = creative.actions
            // A missing actions array means no buttons, and non-object entries are skipped. An
            // action without an id uses its index: the third one gets id "2" and the number 12.
            for (i in 0 until (actions?.length() ?: 0)) {
                val action = actions!!.optJSONObject(i) ?: continue
                addAction(helper, builder, creative, 10 + i, action.optString("text"), action.optString("deepLink", ""), action.optString("id", i.toString()))
            }
        }

        // Images are left out when the network is below the push's requirement.
        if (creative.isCompatibleNetworkType && !creative.showTextOnly) {
            val iconUrl = json.optString("iconImage", creative.imageUrl)
            if (iconUrl.isNotEmpty()) {
                ImageDownloader.loadBitmap(context, iconUrl)?.let { builder.setLargeIcon(it) }
            }
            // The first non-empty source wins: contentImageUrl, then the first frame's image, then
            // bigImageUrl.
            val pictureUrl = json.optString("contentImageUrl", "").ifEmpty { items?.optJSONObject(0)?.optString("image", "") ?: "" }
                .ifEmpty { creative.bigImageUrl }
            if (pictureUrl.isNotEmpty()) {
                ImageDownloader.loadBitmap(context, pictureUrl)?.let {
                    builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(ImageDownloader.resizeToRatio(it, 2f)).setSummaryText(creative.message))
                }
            } else {
                // Without a picture URL the message is shown as expanded text. A failed download
                // leaves the default style.
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(creative.message))
            }
        }
        notificationHelper.notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    /** copyText, fetchEmail and fetchPhone pushes copy a code or ask for an address or number. */
    private fun addAction(helper: NotificationHelper, builder: NotificationCompat.Builder, creative: StandardCreative, creativeId: Int, text: String, deepLink: String, actionId: String? = null) {
        val extras = payloadExtras(creative)
        if (deepLink.isNotEmpty()) extras.putString("deepLink", deepLink)
        if (actionId != null) extras.putString("actionId", actionId)
        extras.putBoolean("poll", creative.poll)
        when (type) {
            "copyText" -> extras.putBoolean("copyCode", true)
            "fetchEmail" -> extras.putBoolean("shareEmail", true)
            "fetchPhone" -> extras.putBoolean("sharePhoneNumber", true)
        }
        builder.addAction(0, text, helper.createPendingIntent("actionClicked", creative.notificationId, creativeId, extras))
    }

    private fun payloadExtras(creative: StandardCreative): Bundle {
        val extras = Bundle()
        // Without a qgPayload the bundle starts empty, and callers add their own extras to it.
        creative.qgPayload?.let { extras.putBundle("qgPayload", SdkUtils.jsonToBundle(it)) }
        return extras
    }

    private fun parseColor(color: String): Int? = try {
        // Color.parseColor throws IllegalArgumentException for an unknown string such as "#12",
        // which is turned into null here.
        if (color.isEmpty()) null else Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        null
    }

    companion object {
        const val NOTIFICATION_ID = 281739

        /**
         * The type is compared ignoring case, so "Carousel" counts too. A missing type reads as an
         * empty string and gives false.
         */
        @JvmStatic
        fun isCarouselPush(json: JSONObject): Boolean = "carousel".equals(json.optString("type"), ignoreCase = true)
    }
}
