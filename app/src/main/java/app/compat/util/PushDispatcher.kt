/*
 * Routes incoming push payloads to background work. A normal push is wrapped in a Bundle under
 * "message" and enqueued to NotificationJobIntentService with action "QG". A silent-push events
 * string becomes a JobScheduler job run by SilentPushEventJobService, which reads it back from the
 * "events" extra. The companion predicates classify a push from its raw JSON or its source, type
 * and events fields, and the two send methods do not check them.
 */
package app.compat.util

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import app.cache.SilentPushHandler
import logging.SdkLogger as LogWriter
import com.minevel.aiqua.sdk.NotificationJobIntentService
import com.minevel.aiqua.sdk.SilentPushEventJobService
import org.json.JSONException
import org.json.JSONObject

class PushDispatcher(val context: Context) {

    val silentPushHandler = SilentPushHandler(context, 2)

    fun sendNormalPush(message: String?) {
        LogWriter.logger.debug("Handle normal push data: $message")
        // Hands the message to the notification service
        val data = Bundle()
        data.putString("message", message)
        val notificationIntent = Intent(context, NotificationJobIntentService::class.java)
        notificationIntent.action = "QG"
        notificationIntent.putExtras(data)
        NotificationJobIntentService.enqueueWork(context, notificationIntent)
    }

    /**
     * Schedules one job carrying the raw events string. Null, empty or a literal "[]" is logged
     * and skipped, and every path returns without throwing.
     */
    fun scheduleSilentPush(events: String?) {
        LogWriter.logger.debug("Handle silent push events: $events")
        val handlerContext = silentPushHandler.context
        if (!events.isNullOrEmpty() && events != "[]") {
            try {
                val scheduler = handlerContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val extras = PersistableBundle()
                extras.putString("events", events)
                val component = ComponentName(handlerContext, SilentPushEventJobService::class.java)
                // The job runs the events once any network is available
                val builder = JobInfo.Builder(73635610, component)
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                builder.setExtras(extras)
                // Retries start at 30 seconds and grow exponentially.
                builder.setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                // Any result other than RESULT_SUCCESS is only logged. The events are not kept for
                // another try.
                if (scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
                    LogWriter.logger.debug("Job scheduled successfully")
                    return
                }
                LogWriter.logger.warn("Job scheduling failed")
                return
            } catch (e: Exception) {
                LogWriter.logger.exception(e, "Failed to init JobScheduler or schedule the job")
                return
            }
        }
        LogWriter.logger.warn("There are no events in data, skip it")
    }

    companion object {
        @JvmStatic
        fun isNormalPush(data: String?): Boolean {
            if (!data.isNullOrEmpty()) {
                try {
                    val json = JSONObject(data)
                    return json.optString("source") == "QG" && json.optString("type") != "silent"
                } catch (e: JSONException) {
                    LogWriter.logger.debug("Failed to decode push message")
                }
            }
            return false
        }

        @JvmStatic
        fun isQgNormalPush(campaign: String?, group: String?, data: String?) = isNormalPush(data) && campaign.isNullOrEmpty() && group.isNullOrEmpty()

        @JvmStatic
        fun isSilentPush(source: String?, type: String?, events: String?) = events.isNullOrEmpty() && source != null && type != null && source == "minevel" && type == "silent"
    }
}
