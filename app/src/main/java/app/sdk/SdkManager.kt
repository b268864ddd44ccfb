/*
 * Holds the SDK's components and runs their configuration from manifest meta-data, runtime
 * overrides and stored preferences. The instance `configure` posts the Configuring state, cancels
 * any pending retry and earlier job, then launches `ConfigureCoroutine` on the main dispatcher,
 * which hands over to the companion `configure`. That suspend function reads meta-data on the IO
 * dispatcher, records the push parameters, requires an app id and fetches the remote config. On
 * success it starts `Aiqua`, replays the settings held by the pending store, and rebuilds
 * `tracker`, `rmn` and `config` from saved preferences. On failure it posts an error and schedules
 * `retryRunnable`. State changes reach listeners as `StateNotifier` tasks posted to the main
 * thread.
 */
package app.sdk

import cymenia.CymeNiaSdk
import app.compat.util.SdkCoordinator as Aiqua
import app.compat.util.SdkUtils as Preferences
import app.compat.util.ActivityStateListener as SdkObserver
import app.compat.util.FlushTask
import app.compat.util.TaskExecutor as Worker
import app.contract.NotificationStorageContract as AiquaApi
import app.notification.storage.NotificationStorage as AiquaSdkImpl
import app.notification.storage.NotReadyNotificationStorage as PendingAiquaSdk
import activitytasks.InAppActivityTask
import analytics.AnalyticsInterface
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.fragment.app.E_2
import androidx.lifecycle.x_2
import app.events.EventTracker
import app.http.ResultDispatcher
import callbacks.ConfigCallback
import com.minevel.internal.push.PushServiceManager
import com.google.firebase.FirebaseApp
import common.CloseTask
import common.Storage
import core.AdsSdk
import deeplink.AnalyticsTracker
import fallback.NoOpAiDeal
import features.AiDealFeature
import features.ConfigFeature
import app.tracking.TrackingConfig as DataTrackingConfig
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.reactnative.ReactHostBridge as PushClient
import org.json.JSONObject
import placeholder.NoOpConfig
import remoteimpl.RemoteModuleImpl
import device.DeviceInfoCollector
import app.permissions.PermissionChecker
import push.EmptyPushImpl
import push.PushSetupParams
import push.PushMessageHandler as Push
import pushservice.PushRegistry as PushHandlers
import pushservice.PushService as PushServiceType
import app.remoteconfig.CymeNiaConfig
import app.remoteconfig.RmnConfig
import rmn.Rmn
import rmnimpl.EmptyRmn
import rmnimpl.RmnSdk
import status.SdkError
import status.SdkState
import tasks.InstanceProvider
import tasks.StateNotifier
import threading.ThreadUtils as MainThread
import runtime.AppState
import runtime.ActivityTracker as AppStateTracker
import logging.SdkLogger as Logger
import logging.SdkLogger as Logging
import visibilitytasks.InAppVisibilityTask

class SdkManager {
    /**
     * Stays null until set from outside; `getContext` and `configure` call
     * `InstanceProvider.ensureInitialized()` when they find it null.
     */
    var application: Application? = null

    companion object {
        /**
         * Reassigned on every companion `configure` run from the flavor meta-data key, falling
         * back to "production" when the key is absent.
         */
        @JvmField
        var flavor: String = "production"

        /**
         * Null when neither the overrides nor the meta-data hold the endpoint key, because each
         * `configure` run overwrites it.
         */
        @JvmField
        var remoteConfigEndpoint: String? = null

        @JvmField
        val instanceProvider: InstanceProvider = InstanceProvider(24)

        /**
         * Ten minutes, which is 600,000 ms: the wait before `retryRunnable` runs again after a
         * failed remote config fetch.
         */
        @JvmField
        val configRetryDelay: Long = TimeUnit.MINUTES.toMillis(10L)

        /**
         * `ConfigureCoroutine` writes its overrides copy here, and `createPush` installs the push
         * client here whichever instance it is called on.
         */
        @JvmField
        val defaultInstance: SdkManager = SdkManager()

        val INSTANCE: SdkManager
            /**
             * Synchronized on the companion object, so concurrent callers read from
             * `instanceProvider` one at a time.
             */
            @JvmStatic
            @Synchronized get() = instanceProvider.get()

        val holder: InstanceProvider
            @JvmStatic get() = instanceProvider

        @JvmStatic
        fun getInstance(): SdkManager = INSTANCE

        @JvmStatic
        fun checkInitialized() {
            // Only logs a warning; callers carry on with a null application.
            if (INSTANCE.application == null) Logging.logger.warn("sdk not initialized")
        }

        @JvmStatic
        fun onContextMissing() {
            Logging.logger.warn("sdk context missing")
        }

        /**
         * Every outcome is reported by posting a `StateNotifier`. A missing package or app id ends
         * the run without a retry, while only a failed fetch schedules `retryRunnable`.
         */
        @JvmStatic
        suspend fun configure(sdk: SdkManager, application: Application) {
            // The package-manager lookup runs on the IO dispatcher. A NameNotFoundException
            // becomes null, which sends control to the error branch below.
            val metaData: ApplicationInfo = withContext(Dispatchers.IO) {
                try {
                    application.packageManager.getApplicationInfo(
                        application.packageName,
                        PackageManager.GET_META_DATA
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            } ?: run {
                Logging.logger.debug(
                    "configure failed: %s, %s",
                    application,
                    sdk.overrides
                )
                MainThread.post(StateNotifier(SdkState.Error, sdk, SdkError.ApplicationNotExist, 20))
                return
            }

            // `toBoolean` gives true only for "true" in any letter case, so any other text leaves
            // the flag false.
            var useFcmKey = false
            readMetaString("com.minevel.use_minevel_fcm_key", sdk.overrides, metaData)?.let {
                useFcmKey = it.toBoolean()
            }
            flavor = readMetaString("com.minevel.internal.flavor", sdk.overrides, metaData) ?: "production"
            remoteConfigEndpoint =
                readMetaString("com.minevel.internal.remoteconfig.endpoint", sdk.overrides, metaData)

            val params = PushSetupParams(useFcmKey)
            // Locks on `PushServiceManager.lock` so the Firebase parameter map is never written
            // while other code holding the same lock reads it. The map is stored only when a
            // Firebase handler is registered.
            synchronized(PushServiceManager.lock) {
                Logging.logger.debug("setup: %s", params)
                val handler = PushHandlers.handlers[PushServiceType.Firebase]
                if (handler != null) {
                    Logging.logger.debug("fcm handler: %s", handler)
                    val paramMap = LinkedHashMap<String, String>()
                    paramMap["useMinevelFcmKey"] = useFcmKey.toString()
                    PushServiceManager.pushServiceParams[PushServiceType.Firebase] = paramMap
                } else {
                    Logging.logger.debug("setup fcm but no handler")
                }
            }

            // Without an app id the run posts AppIdNotSet and returns, so nothing is fetched and
            // no retry is queued.
            val appId = readMetaString(
                "com.minevel.app_id", sdk.overrides, metaData
            ) ?: run {
                Logging.logger.debug(
                    "configure but no app id: %s, %s, %s",
                    flavor,
                    application,
                    sdk.overrides
                )
                MainThread.post(StateNotifier(SdkState.Error, sdk, SdkError.AppIdNotSet, 20))
                return
            }

            Logging.logger.debug(
                "configure: %s, %s, %b, %s, %s, %s",
                flavor,
                appId,
                useFcmKey,
                remoteConfigEndpoint,
                application,
                sdk.overrides
            )

            // The app id is saved before the fetch, so it is kept even when the fetch fails.
            Preferences.setStringPreference(application, "appId", appId)
            val appStateIsForeground =
                AppState.FOREGROUND == AppStateTracker.instance.state().current.get()

            // With a stored endpoint the fetch runs without waiting for its result.
            val dbackEndpoint = Preferences.getStringPreference(application, "dback_endpoint", null)
            // With a stored endpoint, the fetch gets null callbacks and `fetched` is true at once.
            // Otherwise the coroutine suspends until a `RemoteConfigCallback` resumes it: kind 0
            // on success gives true, and kind 1 on error gives false.
            val fetched: Boolean = if (!dbackEndpoint.isNullOrEmpty()) {
                Logging.logger.debug("fetch remote config (async): %s, %b", appId, appStateIsForeground)
                sdk.remoteConfigFetcher.fetch(application, appId, appStateIsForeground, null, null)
                true
            } else {
                Logging.logger.debug(
                    "fetch remote config: %s, %b",
                    appId,
                    appStateIsForeground
                )
                suspendCoroutine { continuation ->
                    sdk.remoteConfigFetcher.fetch(
                        application,
                        appId,
                        appStateIsForeground,
                        RemoteConfigCallback(continuation, 0),
                        RemoteConfigCallback(continuation, 1)
                    )
                }
            }

            if (fetched) {
                Worker.execute(FlushTask(application, 0))
                val overrides = sdk.overrides
                // Reads the same app id key again, so this value matches `appId` unless the
                // overrides changed during the fetch.
                val aiquaAppId = readMetaString("com.minevel.app_id", overrides, metaData)
                val subType = readMetaString("aiq_sdk_sub_type", overrides, metaData)
                val subVersion = readMetaString("aiq_sdk_sub_version", overrides, metaData)
                if (!aiquaAppId.isNullOrEmpty()) {
                    val useMinevelKey =
                        readMetaString("com.minevel.use_minevel_fcm_key", overrides, metaData)?.toBoolean() ?: false
                    // When the override flag is true, or when `FirebaseApp.getInstance()` throws
                    // because no default Firebase app exists, the fixed literal sender id is used
                    // instead of the Firebase one.
                    val senderId: String? = if (useMinevelKey) {
                        "YOUR_FCM_SENDER_ID"
                    } else {
                        try {
                            FirebaseApp.getInstance().options.gcmSenderId
                        } catch (e: Throwable) {
                            Logging.logger.error(e, "get gcm sender id failed (fallback)")
                            "YOUR_FCM_SENDER_ID"
                        }
                    }
                    val logger = Logging.logger
                    logger.debug("configure AIQUA: appId=%s, senderId=%s", aiquaAppId, senderId)
                    // Both sub values must be present; if either is missing, "android" and "8.3.1"
                    // are passed instead.
                    if (subType != null && subVersion != null) {
                        Aiqua.initializeSdk(application, aiquaAppId, senderId, subType, subVersion)
                    } else {
                        Aiqua.initializeSdk(application, aiquaAppId, senderId, "android", "8.3.1")
                    }
                    val aiqua = Aiqua.getInstance(application)
                    val aiquaSdk = AiquaSdkImpl(aiqua)
                    // Apply the settings that were stored while AIQUA was not ready yet.
                    val pending = sdk.pendingStore as? PendingAiquaSdk
                    // Each pending field is applied and then set to null, so a stored setting is
                    // replayed once and does not linger in the replaced store.
                    if (pending != null) {
                        // The flag is a nullable Boolean, so comparing with true skips both null
                        // and false.
                        if (true == pending.enablePushNotificationStorage) {
                            logger.debug(
                                "restore enablePushNotificationStorage: %b",
                                pending.enablePushNotificationStorage
                            )
                            aiquaSdk.enablePushNotificationStorage()
                        }
                        pending.enablePushNotificationStorage = null
                        val maxStored = pending.maxStoredNotifications
                        if (maxStored != null) {
                            val max = maxStored.toLong()
                            logger.debug("restore maxStoredNotifications: %d", pending.maxStoredNotifications)
                            aiquaSdk.setMaxStoredNotifications(max)
                        }
                        pending.maxStoredNotifications = null
                        val visible = pending.inAppCampaignVisible
                        if (visible != null) {
                            logger.debug("restore inAppCampaignVisible: %b", pending.inAppCampaignVisible)
                            val inAppManager = aiqua.inAppManager
                            if (inAppManager == null) {
                                logger.warn("Failed to set in-app campaigns since inAppManager is null.")
                            } else {
                                // The visibility change is posted to the main thread instead of
                                // being applied on this coroutine.
                                MainThread.post(InAppVisibilityTask(inAppManager, visible, 2))
                            }
                        }
                        pending.inAppCampaignVisible = null
                        val activityRef = pending.inAppCurrActivity
                        if (activityRef != null) {
                            // The activity is held weakly. If it has been collected, or is
                            // finishing or destroyed, nothing is replayed for it.
                            val activity = activityRef.get()
                            if (activity != null) {
                                if (!activity.isFinishing && !activity.isDestroyed) {
                                    logger.debug("restore inAppCurrActivity: %s", activity)
                                    // Calls `getInstance` with the activity's application first,
                                    // then reads `Aiqua.instance` and skips the task if that or
                                    // its in-app manager is null.
                                    Aiqua.getInstance(activity.application)
                                    val current = Aiqua.instance
                                    if (current != null) {
                                        val inAppManager = current.inAppManager
                                        if (inAppManager != null) {
                                            MainThread.post(InAppActivityTask(15, activity, inAppManager))
                                        }
                                    }
                                } else {
                                    logger.debug(
                                        "restore inAppCurrActivity but is finishing or destroyed: %s",
                                        activity
                                    )
                                }
                            }
                        }
                        pending.inAppCurrActivity = null
                    }
                    // From here on, `inApp` callers reach the real storage instead of the pending
                    // holder.
                    sdk.pendingStore = aiquaSdk
                } else {
                    Logging.logger.debug("configure AIQUA but no app id")
                }
                // CymeNia and RMN are configured whether or not AIQUA started.
                sdk.configureCymeNia(application)
                sdk.configureRmn(application)
                sdk.config = RemoteModuleImpl(application)
                // Ready is posted only after `config` is replaced, so listeners that react to
                // Ready see `RemoteModuleImpl`.
                MainThread.post(StateNotifier(SdkState.Ready, sdk, null, 20))
            } else {
                MainThread.post(StateNotifier(SdkState.Error, sdk, SdkError.FetchRemoteConfigFailed, 20))
                // Retry the whole configuration later.
                MainThread.removeCallbacks(sdk.retryRunnable)
                MainThread.postDelayed(sdk.retryRunnable, configRetryDelay)
            }
        }

        /** Reads a value from the overrides first, then from the manifest meta-data, trimmed. */
        @JvmStatic
        fun readMetaString(key: String, overrides: HashMap<String, String>?, info: ApplicationInfo?): String? {
            // Overrides win over meta-data, and the chosen value is trimmed. For example, an
            // override " abc " returns "abc" even when the manifest holds another value.
            val value = overrides?.get(key) ?: info?.metaData?.getString(key)
            return value?.trim()
        }
    }

    val state = x_2(0)

    /**
     * Set by the instance `configure` and cleared to null by `ConfigureCoroutine` when a run
     * finishes. A new `configure` cancels it before launching another run.
     */
    var pendingJob: Job? = null

    var overrides: HashMap<String, String>? = null

    /**
     * Starts as a pending holder that keeps settings until the companion `configure` swaps in the
     * storage built on `Aiqua`.
     */
    var pendingStore: AiquaApi = PendingAiquaSdk()
    val tracker: CymeNiaSdk = CymeNiaSdk()
    var rmn: Rmn = EmptyRmn()
    /**
     * Stays a no-op object here; nothing in this class replaces it.
     */
    var cymeNiaSdk: AiDealFeature = NoOpAiDeal(26)
    /**
     * Replaced by `RemoteModuleImpl` only after a successful fetch.
     */
    var config: ConfigFeature = NoOpConfig(26)
    var pushImpl: Push = EmptyPushImpl()
    /**
     * Its callback is built with this instance, so the results of every fetch are reported back to
     * this manager.
     */
    val remoteConfigFetcher: RemoteConfigFetcher = RemoteConfigFetcher(ConfigCallback(this, 20))
    val storage: Storage = Storage()
    val lifecycleObserver = SdkObserver(this, 2)
    val retryRunnable = E_2(this, 8)

    /** The HTTP queue the SDK's requests go through. */
    val requestQueue: ResultDispatcher = ResultDispatcher()

    /** The event tracker, made on first use once the application is known. */
    val events: AnalyticsInterface by lazy { AnalyticsTracker(application!!) }
    val eventTracker: AnalyticsInterface get() = events

    /**
     * Holds the context weakly, and the context may already be null if `getContext` ran before
     * initialization.
     */
    val userProfile: EventTracker by lazy { EventTracker(WeakReference(getContext())) }

    val push: Push get() = pushImpl
    val inApp: AiquaApi get() = pendingStore
    val listener get() = AdsSdk.holder.get().listener

    /**
     * Tries `InstanceProvider.ensureInitialized()` once when the application is missing, then
     * returns null if it is still missing.
     */
    fun getContext(): Context? {
        if (application == null)
            InstanceProvider.ensureInitialized()
        return application?.applicationContext
    }

    /**
     * Synchronized on the instance, so two callers cannot launch runs at the same time.
     */
    @Synchronized
    fun configure(params: HashMap<String, String>?) {
        if (application == null)
            InstanceProvider.ensureInitialized()
        // Returns silently, without posting any state, when no application can be obtained.
        val app = application ?: return
        val configuring = SdkState.Configuring
        // A call made while the state is already Configuring is dropped instead of restarting the
        // run.
        if (configuring == state.d()) {
            Logging.logger.debug("configure but is configuring")
            return
        }
        MainThread.post(StateNotifier(configuring, this, null, 20))

        // Only the params are searched here because the meta-data has not been read yet. The id is
        // saved early so it is stored before the coroutine starts.
        readMetaString("com.minevel.app_id", params, null)?.let {
            Preferences.setStringPreference(app, "appId", it)
        }

        // Cancelling the scheduled retry and the previous job before launching leaves only one
        // configuration run active.
        MainThread.removeCallbacks(retryRunnable)
        pendingJob?.cancel(null)
        pendingJob = CoroutineScope(Dispatchers.Main).launch(
            block = ConfigureCoroutine(params, this, app)
        )
    }

    /**
     * Applies the saved JSON to `tracker`. Unreadable JSON counts as no config. All three values
     * must be non-empty: an unconfigured tracker is configured, an identical config is left as is,
     * a changed config resets and reconfigures, and anything incomplete resets the tracker.
     */
    fun configureCymeNia(context: Application) {
        val raw = Preferences.getStringPreference(context, "cymenia_config", null)
        val cymeNiaConfig: CymeNiaConfig? = if (raw != null) {
            try {
                val json = JSONObject(raw)
                CymeNiaConfig(
                    json.optString("apiKey", ""),
                    json.optString("socketHost", ""),
                    json.optString("apiHost", "")
                )
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }
        val apiKey = cymeNiaConfig?.apiKey
        val socketHost = cymeNiaConfig?.socketHost
        val apiHost = cymeNiaConfig?.apiHost
        val cymeNia = tracker
        if (!apiKey.isNullOrEmpty() && !socketHost.isNullOrEmpty() && !apiHost.isNullOrEmpty()) {
            if (cymeNia.apiKey == null && cymeNia.socketHost == null && cymeNia.apiHost == null) {
                Logging.logger.debug("configure CymeNia")
                cymeNia.configure(context, apiKey, socketHost, apiHost)
                return
            }
            if (cymeNia.apiKey == apiKey && cymeNia.socketHost == socketHost && cymeNia.apiHost == apiHost) {
                return
            }
            Logging.logger.debug("configure CymeNia (update)")
            cymeNia.reset()
            cymeNia.configure(context, apiKey, socketHost, apiHost)
            return
        }
        Logging.logger.debug("configure CymeNia but invalid configuration")
        cymeNia.reset()
    }

    /**
     * Works on `defaultInstance` whatever the receiver. It installs the default log outputs when
     * none exist and creates the push client only while the empty implementation is still in
     * place, so repeated calls keep the first client.
     */
    @Synchronized
    fun createPush(context: Context) {
        val sdk = defaultInstance
        if (sdk.pushImpl is EmptyPushImpl) {
            val logger = Logging.logger
            if (Logging.outputs.isEmpty()) {
                logger.install(Logger.defaultOutputs(context))
            }
            logger.debug("Create Acme Push")
            val push = PushClient(context, 6)
            sdk.pushImpl = push
        }
    }

    /**
     * Syncs `rmn` with the saved `marketPlaceId`, where a missing config, unreadable JSON or a
     * missing key gives 0. With 0, an existing SDK has its queue closed and is swapped for
     * `EmptyRmn`. With an id of 5 followed by 7, the old queue is closed and a new `RmnSdk(7)` is
     * built; if 7 arrives again, nothing changes.
     */
    fun configureRmn(context: Application) {
        var rmnSdk: RmnSdk? = null
        val raw = Preferences.getStringPreference(context, "rmn_config", null)
        val rmnConfig: RmnConfig? = if (raw != null) {
            try {
                val json = JSONObject(raw)
                RmnConfig(json.optInt("marketPlaceId"), json.optString("api", ""), json.optString("event", ""))
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }
        val marketPlaceId = rmnConfig?.marketPlaceId ?: 0
        if (marketPlaceId == 0) {
            if (rmn !is EmptyRmn) {
                Logging.logger.debug("remove RMN sdk: %s", marketPlaceId)
                val current = rmn
                if (current is RmnSdk) {
                    rmnSdk = current
                }
                if (rmnSdk != null) {
                    val queue = rmnSdk.queue
                    queue.submit(CloseTask(queue, 23))
                }
                rmn = EmptyRmn()
                return
            }
        } else {
            val current = rmn as? RmnSdk
            if (current == null || marketPlaceId != current.marketPlaceId) {
                Logging.logger.debug("configure RMN: marketPlaceId=%s", marketPlaceId)
                val previous = rmn
                if (previous is RmnSdk) {
                    rmnSdk = previous
                }
                if (rmnSdk != null) {
                    val queue = rmnSdk.queue
                    queue.submit(CloseTask(queue, 23))
                }
                rmn = RmnSdk(context, marketPlaceId)
                return
            }
        }
    }

    /**
     * Returns a default config when there is no application context. Otherwise it returns the
     * `Aiqua` in-app config and attaches a new `DeviceInfoCollector` on every call.
     */
    fun getDataTrackingConfig(): DataTrackingConfig {
        val applicationContext = application?.applicationContext
        if (applicationContext == null) {
            Logging.logger.debug("get data tracking config but SDK not initialized")
            return DataTrackingConfig()
        }
        // The collector saves changes made through the returned config.
        return Aiqua.getInstance(applicationContext).inAppConfig.also {
            it.listener = DeviceInfoCollector(applicationContext, PermissionChecker(applicationContext, 20))
        }
    }
}
