package app.compat.util

import android.app.Application
import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import logging.SdkLogger
import net.jalvovia.HttpRequest
import org.json.JSONObject

/**
 * The SDK's own crash reports: a crash is kept in preferences ("airis_crash_count",
 * "airis_uncaught_exception", and the full report in "rollbar_uncaught_exception") and sent to the
 * analytics (airis and rollbar) endpoints of the remote config later, on one worker thread.
 */
object AppFlushHelper {
    const val TAG = "AppFlushHelper"

    private val worker = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    @JvmStatic
    fun setup(context: Context) {
        SdkLogger.debug("%s set up: %s", TAG, context.packageName)
    }

    @JvmStatic
    fun enqueue(task: Runnable) {
        worker.execute(task)
    }

    /** Drops the tasks that have not started yet. */
    @JvmStatic
    fun clear() {
        worker.queue.clear()
    }

    @JvmStatic
    fun flush(context: Context, force: Boolean) {
        SdkLogger.debug("%s flush: %b", TAG, force)
        enqueue(FlushTask(context.applicationContext as Application, 1))
    }

    @JvmStatic
    fun saveOnCrash(context: Context, error: Throwable) {
        val count = SdkUtils.getPreferences(context).getInt("airis_crash_count", 0)
        SdkUtils.setIntPreference(count + 1, context, "airis_crash_count")
        SdkUtils.setStringPreference(context, "airis_uncaught_exception", SdkUtils.buildErrorDetails(context, error)?.toString())
    }

    /** Posts [payload] to the airis endpoint; true only when the endpoint answered 2xx. */
    @JvmStatic
    fun reportCrash(application: Application, payload: JSONObject): Boolean {
        val body = JSONObject(payload.toString()).put("crash_count", SdkUtils.getPreferences(application).getInt("airis_crash_count", 0))
        return post(analytics(application)?.airis?.api, body)
    }

    /** Posts the full report to the rollbar endpoint; true only when the endpoint answered 2xx. */
    @JvmStatic
    fun reportFullCrash(application: Application, payload: JSONObject): Boolean =
        post(analytics(application)?.rollbar?.api, payload)

    /** The analytics section of the remote config. */
    private fun analytics(application: Application) =
        SdkUtils.getStringPreference(application, "analytics", null)?.let { AppUtils.parseConfig(it) }

    private fun post(api: String?, body: JSONObject): Boolean {
        if (api.isNullOrEmpty()) {
            SdkLogger.debug("%s report crash but no endpoint", TAG)
            return false
        }
        val response = HttpRequest(body, api, "POST").execute()
        return !response.error && response.statusCode / 100 == 2
    }
}
