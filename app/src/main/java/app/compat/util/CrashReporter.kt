/*
 * Acts as an uncaught exception handler that logs every crash. When the stack trace text mentions
 * one of the listed packages, it also saves the error through two persistence calls. The handler
 * that was the default when this object was built always receives the exception afterwards.
 */
package app.compat.util

import logging.SdkLogger
import android.content.Context
import android.util.Log
import error.report.ErrorUtils

class CrashReporter(@JvmField val context: Context) : Thread.UncaughtExceptionHandler {
    /**
     * Read at construction, so it holds whatever default was installed before this object was
     * created.
     */
    @JvmField
    val defaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val errStr = Log.getStackTraceString(throwable)
            var handled = false
            // This is a plain substring test on the whole trace text, and the first matching
            // package ends the loop.
            for (pkg in excludedPackages) {
                if (errStr.contains(pkg)) {
                    SdkLogger.error(throwable, "uncaught exception from Minevel")
                    handled = true
                    break
                }
            }
            if (!handled) {
                SdkLogger.error(throwable, "uncaught exception")
            } else {
                ErrorUtils.saveUncaughtError(context, throwable)
                AppFlushHelper.saveOnCrash(context, throwable)
            }
        } catch (e: Throwable) {
            SdkLogger.warn(e, "report exception failed")
        } finally {
            // The previously installed handler always gets the exception as well.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        // A stack trace mentioning any of these is reported as coming from the SDK.
        @JvmField
        val excludedPackages = arrayOf(
            "com.quantumgraph.sdk",
            "com.minevel",
            "androidx.core.app.AiquaJobIntentService",
            "androidx.core.app.AiquaJobServiceEngineImpl",
        )
    }
}
