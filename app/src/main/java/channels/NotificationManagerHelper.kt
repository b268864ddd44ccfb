/*
 * Keeps one helper per application context, created lazily under the companion lock. It wraps the
 * system NotificationManager to list channels, create and delete per-sound channels, and build
 * notification PendingIntents. Each PendingIntent it builds is also recorded in pendingIntents
 * under its Android notification id. Sound channel ids are derived from the priority and the sound
 * URI, so the same pair always yields the same channel.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import app.compat.util.AppUtils
import com.minevel.aiqua.sdk.NotificationInterceptionActivity
import com.minevel.aiqua.sdk.NotificationInterceptionProcessor

/**
 * The app's notification channels and the PendingIntents of shown notifications, by Android
 * notification id. Channels named AIQUA_ are this helper's own sound channels.
 */
class NotificationManagerHelper private constructor(private val context: Context) {
    @JvmField
    val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val manager: NotificationManager get() = notificationManager

    /**
     * Values are MutableSet<PendingIntent> once createPendingIntent has run for that id. They are
     * declared Any?, so readers must cast.
     */
    @JvmField
    val pendingIntents: MutableMap<Int, Any?> = HashMap()

    /**
     * Keyed by channel id, and includes blocked channels, unlike getChannels.
     */
    fun channels(): Map<String, NotificationChannel> = notificationManager.notificationChannels.associateBy { it.id }

    /** The channels that can still show a notification: those the user has not blocked. */
    fun getChannels(): Map<String, NotificationChannel> =
        channels().filterValues { it.importance > NotificationManager.IMPORTANCE_NONE }

    /** Deletes a sound channel made for one notification; the app's shared channels stay. */
    fun cancelChannel(id: String?) {
        // Null ids and ids without the prefix are ignored, so passing an app channel id does
        // nothing.
        if (id != null && id.startsWith("AIQUA_")) {
            notificationManager.deleteNotificationChannel(id)
        }
    }

    fun createSoundChannel(highPriority: Boolean, sound: Uri): String {
        // For example, high priority gives "AIQUA_h_" followed by the lowercase hex of the URI
        // string's hashCode.
        val id = "AIQUA_" + (if (highPriority) "h" else "n") + "_" + Integer.toHexString(sound.toString().hashCode())
        val channel = NotificationChannel(
            id,
            if (highPriority) "Your Personalized Heads Up Offers" else "Your Personalized Offers",
            if (highPriority) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        // If the id is already registered, Android keeps the existing channel's sound settings.
        notificationManager.createNotificationChannel(channel)
        return id
    }

    /**
     * Clicks go to NotificationInterceptionActivity; browsing, dismiss and deletion, which it does
     * not handle, go to NotificationInterceptionProcessor.
     */
    fun createPendingIntent(
        context: Context,
        action: String?,
        androidNotificationId: Int,
        pushId: Long,
        creativeId: Int,
        extras: Bundle
    ): PendingIntent? {
        // For example, pushId 2, notification id 7 and creative 3 give (2*31+7)*31+3 = 2142. toInt
        // keeps only the low 32 bits of pushId, and the Int arithmetic wraps on overflow.
        val requestCode = (pushId.toInt() * 31 + androidNotificationId) * 31 + creativeId
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = if (AppUtils.shouldHandleAction(action, extras)) {
            val intent = Intent(context, NotificationInterceptionActivity::class.java).setAction(action).putExtras(extras)
            // NEW_TASK is required to start an activity from a non-activity context, and
            // NO_HISTORY keeps the activity off the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
            PendingIntent.getActivity(context, requestCode, intent, flags)
        } else {
            val intent = Intent(context, NotificationInterceptionProcessor::class.java).setAction(action).putExtras(extras)
            PendingIntent.getBroadcast(context, requestCode, intent, flags)
        }
        // pendingIntents is a plain HashMap, so the add runs under this helper's lock.
        synchronized(this) {
            @Suppress("UNCHECKED_CAST")
            val set = pendingIntents.getOrPut(androidNotificationId) { HashSet<PendingIntent>() } as MutableSet<PendingIntent>
            set.add(pendingIntent)
        }
        return pendingIntent
    }

    companion object {
        @Volatile
        private var instance: NotificationManagerHelper? = null

        @JvmStatic
        fun getInstance(context: Context?): NotificationManagerHelper = synchronized(this) {
            // A null context throws NullPointerException. Only the application context is kept, so
            // an activity context is not retained.
            val appContext = context!!.applicationContext
            // The context is compared by identity. A different application context replaces the
            // helper, and the old helper's pendingIntents go with it.
            instance?.takeIf { it.context === appContext }
                ?: NotificationManagerHelper(appContext).also { instance = it }
        }

        @JvmStatic
        fun get(context: Context?): NotificationManagerHelper = getInstance(context)
    }
}
