package app.compat.util

import android.app.Application
import config.ConfigHolder
import org.json.JSONObject

/**
 * Kind 0 (after the SDK's start) and kind 1 (on foreground): reports the crash kept by
 * [AppFlushHelper.saveOnCrash], and the full report kept by ErrorUtils.saveUncaughtError, if any.
 */
class FlushTask(private val application: Application, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0, 1 -> {
                val stored = SdkUtils.getStringPreference(application, "airis_uncaught_exception", null)
                if (!stored.isNullOrEmpty()) {
                    CrashCountTask(application, JSONObject(stored), ConfigHolder(application), null).invokeSuspend(Unit)
                }
                val full = SdkUtils.getStringPreference(application, "rollbar_uncaught_exception", null)
                if (!full.isNullOrEmpty() && AppFlushHelper.reportFullCrash(application, JSONObject(full))) {
                    SdkUtils.setStringPreference(application, "rollbar_uncaught_exception", null)
                }
            }
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
