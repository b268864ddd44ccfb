/*
 * Wraps one NotificationCompat builder for a creative, adds an optional cached custom sound, and
 * builds the notification's pending intent with identifying extras. The StandardCreative is
 * shared, mutable state: setNotificationSound may overwrite its channelId, and createPendingIntent
 * later reads it. setNotificationSound should therefore run before createPendingIntent so that the
 * intent carries the sound channel.
 */
package app.compat.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import channels.NotificationManagerHelper
import logging.SdkLogger as LogWriter
import java.io.File

class NotificationHelper {

    private lateinit var context: Context
    private lateinit var data: StandardCreative
    private lateinit var notificationManagerHelper: NotificationManagerHelper
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private var notificationId: Int = 0

    val builder: NotificationCompat.Builder get() = notificationBuilder

    constructor(context: Context, data: StandardCreative, notificationId: Int) {
        this.context = context
        this.data = data
        this.notificationId = notificationId
        this.notificationManagerHelper = NotificationManagerHelper.getInstance(context)
        // The builder starts on channel "po" and moves to a sound channel only when a cached sound
        // is applied.
        notificationBuilder = NotificationCompat.Builder(context, "po")
        LogWriter.logger.debug("data: %s", data)
    }

    fun setNotificationSound() {
        try {
            val soundUrl = data.soundUrl
            // Only a sound already in FileStore's cache is used; nothing is downloaded here, and
            // an empty URL skips straight to the default sound.
            if (soundUrl.isNotEmpty() && FileStore.isCached(context, soundUrl)) {
                val file = File(FileStore.getCachedPath(context, soundUrl))
                // The authority has to match a FileProvider declared for this package, or
                // getUriForFile throws and the catch block falls back to the default sound.
                val resolvedUri = FileProvider.getUriForFile(context, context.packageName + ".qgsdk.fileprovider", file)
                // System UI plays the sound, so it needs read access to the content URI.
                context.grantUriPermission("com.android.systemui", resolvedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                builder.setSound(resolvedUri)
                // The sound is bound to a channel, so the creative switches to it
                val channelId = notificationManagerHelper.createSoundChannel(data.headsUp, resolvedUri)
                data.channelId = channelId
                builder.setChannelId(channelId)
                // DEFAULT_SOUND is left out on purpose, because including it would replace the
                // custom sound with the default one.
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                return
            }
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        } catch (e: Throwable) {
            LogWriter.logger.error(e, "set sound failed: %s", data)
            SdkCoordinator.getInstance(context).trackException(SdkUtils.buildErrorDetails(context, Exception("Error in downloading notification sound")))
            // Any failure ends with all defaults, including the default sound.
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }
    }

    fun createPendingIntent(
        action: String?,
        pushId: Long,
        creativeId: Int,
        result: Bundle
    ): PendingIntent? {
        // The caller's bundle is changed in place. "notificationId" holds the push id, while
        // "androidNotificationId" holds the id passed to the constructor.
        result.putString("packageName", context.packageName)
        result.putLong("notificationId", pushId)
        result.putInt("androidNotificationId", notificationId)
        result.putString("androidNotificationChannelId", data.channelId)
        return notificationManagerHelper.createPendingIntent(context, action, notificationId, pushId, creativeId, result)
    }
}
