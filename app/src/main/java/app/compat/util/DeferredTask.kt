/*
 * Runs one deferred job, chosen by the type code given at construction, on whichever thread
 * executes this Runnable. Code 0 flushes through AppFlushHelper. Code 1 syncs app locales with the
 * platform once and sets AppLocaleManager.frameworkSyncChecked. Code 2 starts FCM token logging.
 * Code 3 hands a type-4 task to a new single-thread executor, so the profile write runs off the
 * caller's thread. Every other code writes the app's install profile through ProfileInstaller.
 */
package app.compat.util

import logging.SdkLogger
import locales.AppLocaleManager
import locales.AppLocaleManagerImpl
import android.app.LocaleManager
import androidx.core.app.AppLocalesStorageHelper
import androidx.core.os.LocaleListCompat
import androidx.profileinstaller.ProfileInstaller

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.LocaleList

import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DeferredTask(@JvmField val context: Context, @JvmField val type: Int) :
    Runnable {
    override fun run() {
        when (this.type) {
            0 -> {
                SdkLogger.info("flush")
                AppFlushHelper.flush(context, true)
            }
            1 -> {
                val sdkInt = Build.VERSION.SDK_INT
                // LocaleManager exists only from API 33, so older devices skip the sync and only
                // set the flag below.
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    val componentName: ComponentName =
                        ComponentName(
                            context,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService"
                        )
                    // applies the stored locales when none are set, then enables the holder service
                    if (context.packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        val appLocales: LocaleListCompat
                        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                            // the first live delegate that has a context supplies the locale service
                            var localeService: Any? = null
                            val iterator = AppLocaleManager.activeDelegates.iterator()
                            while (iterator.hasNext()) {
                                // Cleared weak references give null and are skipped, as are
                                // delegates without a context, so the loop can end with
                                // localeService still null.
                                val delegate =
                                    (iterator.next() as WeakReference<*>).get() as AppLocaleManager? ?: continue
                                val delegateContext = (delegate as AppLocaleManagerImpl).context ?: continue
                                localeService = delegateContext.getSystemService(Context.LOCALE_SERVICE)
                                break
                            }
                            appLocales = if (localeService != null) {
                                val list: LocaleList = (localeService as LocaleManager).applicationLocales
                                LocaleListCompat.wrap(list)
                            } else {
                                LocaleListCompat.getEmptyLocaleList()
                            }
                        } else {
                            appLocales = AppLocaleManager.requestedLocales ?: LocaleListCompat.getEmptyLocaleList()
                        }
                        // Stored locales are pushed only when the platform reports none, so
                        // locales already set on the platform are left as they are.
                        if (appLocales.isEmpty) {
                            val locales: String? = AppLocalesStorageHelper.readLocales(context)
                            val localeService = context.getSystemService(Context.LOCALE_SERVICE)
                            if (localeService != null) {
                                (localeService as LocaleManager).setApplicationLocales(
                                    LocaleList.forLanguageTags(
                                        locales
                                    )
                                )
                            }
                        }
                        // Enabling the holder service makes the enabled-state check above fail on
                        // later runs, so the stored locales are applied at most once.
                        // DONT_KILL_APP keeps the process alive after the change.
                        context.packageManager.setComponentEnabledSetting(
                            componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                }
                // This is set on every path: old devices, an already enabled service, and a
                // completed sync.
                AppLocaleManager.frameworkSyncChecked = true
            }
            2 -> {
                SdkLogger.info("start logging fcm token after main preferences recovered")
                FcmTokenLogger(context, 0).execute()
            }
            3 -> {
                // Core size 0, at most one thread and an unbounded queue means the task runs on
                // one worker thread, which ends when the queue is empty because keep-alive is 0.
                ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
                    .execute(DeferredTask(context, 4))
            }
            else -> {
                ProfileInstaller.writeProfile(context)
            }
        }
    }
}
