/*
 * Exposes a React Native module that forwards JavaScript calls to the SDK singleton reached
 * through SdkCore: profile setters, event logging, push handling, stored notifications,
 * personalization configs and data-tracking settings. Most methods call SdkCore.getInstance() on
 * each invocation and pass their arguments straight through, resolving or rejecting the promise
 * when one is supplied. configure hands its work to a ConfigureTask on the UI thread.
 * renewMinevelId resets local state under the in-app coordinator's lock, then queues a remote
 * refresh and drops cached CymeNia identifiers. initInApp attaches the current activity to the
 * in-app manager and, while no activity is available, retries itself after growing sleeps before
 * logging a failure event.
 */
package com.minevel.rn

import app.cymenia.CymeNiaController
import cymenia.CymeNiaDependencies
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import bridge.ConfigureTask
import callbacks.PromiseCallback
import campaign.InAppCampaignVisibility
import com.minevel.aiqua.sdk.NotificationJobIntentService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import runtime.ActivityTracker
import runtime.AppState
import logging.SdkLogger as SdkLog
import cymenia.CymeNiaSdk
import convert.toJSONObject
import app.sdk.RemoteConfigFetcher as PreferenceBackup
import app.sdk.SdkManager as SdkCore
import device.DeviceInfoCollector
import app.compat.util.NotificationTask
import app.compat.util.InAppCleanupTask
import app.compat.util.SdkUtils as Prefs
import app.compat.util.SdkCoordinator
import app.notification.storage.NotificationStorage as ActiveInAppModule
import app.notification.storage.NotReadyNotificationStorage as PendingInAppModule
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject
import remoteimpl.RemoteModuleImpl
import remoteimpl.RemoteRefreshTask
import activitytasks.InAppActivityTask
import app.permissions.PermissionChecker
import tasks.InstanceProvider as ContextInitializer
import app.inbox.PersonalizationManager
import support.SessionCache
import threading.ThreadUtils as MainThreadRunner

/**
 * The module name given to the annotation and returned by getName both come from NAME, so
 * JavaScript sees a single module name.
 */
@ReactModule(name = RNMinevelModule.NAME)
class RNMinevelModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * The cast assumes the React context's application context is an Application; any other type
     * throws ClassCastException when the module is constructed.
     */
    val application: Application = context.applicationContext as Application

    /**
     * This getter is a computed property, so each read queries the PackageManager again rather
     * than caching the result. A null versionName or a missing package both yield an empty string,
     * never null.
     */
    private val verName: String
        get() =
            try {
                // Flags of 0 request only the basic package info, which is enough for versionName.
                reactApplicationContext.packageManager.getPackageInfo(
                        reactApplicationContext.packageName,
                        0
                    ).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }

    override fun getName(): String {
        return NAME
    }

    /**
     * Resolving or rejecting the promise is left to the ConfigureTask. Note that the task receives
     * brand before senderId, which is the reverse of this method's parameter order.
     */
    @ReactMethod
    fun configure(appId: String, senderId: String, brand: String, promise: Promise) {
        UiThreadUtil.runOnUiThread(
            ConfigureTask(this, appId, brand, senderId, promise, 3)
        )
    }

    /**
     * Any exception from the visibility switch becomes a promise rejection instead of reaching the
     * bridge.
     */
    @ReactMethod
    fun setInAppCampaignVisible(show: Boolean, promise: Promise) {
        try {
            InAppCampaignVisibility.setVisible(show)
            promise.resolve(null)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected Error", e)
            promise.reject(e)
        }
    }

    /**
     * Each profile setter below fetches the singleton afresh and forwards its argument unchanged.
     * Nullable parameters let JavaScript pass null through to the profile.
     */
    @ReactMethod
    fun setUserId(userId: String?) {
        SdkCore.getInstance().userProfile.setUserId(userId)
    }

    @ReactMethod
    fun setName(name: String?) {
        SdkCore.getInstance().userProfile.setName(name)
    }

    @ReactMethod
    fun setPhoneNumber(phoneNumber: String?) {
        SdkCore.getInstance().userProfile.setPhoneNumber(phoneNumber)
    }

    @ReactMethod
    fun setEmail(email: String?) {
        SdkCore.getInstance().userProfile.setEmail(email)
    }

    @ReactMethod
    fun setCity(city: String?) {
        SdkCore.getInstance().userProfile.setCity(city)
    }

    /**
     * setCustomKey takes the value first and the key second, the reverse of this method's
     * signature; every custom-key overload below follows the same order.
     */
    @ReactMethod
    fun setCustomKeyString(key: String, value: String?) {
        SdkCore.getInstance().userProfile.setCustomKey(value, key)
    }

    @ReactMethod
    fun setCustomKeyDouble(key: String, value: Double) {
        SdkCore.getInstance().userProfile.setCustomKey(value, key)
    }

    /**
     * JavaScript numbers reach the bridge as Double, so the value is truncated toward zero with
     * toLong: 3.9 becomes 3 and -3.9 becomes -3. Kotlin maps NaN to 0 and clamps out-of-range
     * values to Long bounds.
     */
    @ReactMethod
    fun setCustomKeyLong(key: String, value: Double) {
        SdkCore.getInstance().userProfile.setCustomKey(value.toLong(), key)
    }

    @ReactMethod
    fun setCustomKeyBool(key: String, value: Boolean?) {
        SdkCore.getInstance().userProfile.setCustomKey(value, key)
    }

    /**
     * The null value is passed to the same setCustomKey call used by the typed setters, under the
     * given key.
     */
    @ReactMethod
    fun setCustomKeyNull(key: String) {
        SdkCore.getInstance().userProfile.setCustomKey(null, key)
    }

    @ReactMethod
    fun setDayOfBirth(day: Int) {
        SdkCore.getInstance().userProfile.setDayOfBirth(day)
    }

    @ReactMethod
    fun setMonthOfBirth(month: Int) {
        SdkCore.getInstance().userProfile.setMonthOfBirth(month)
    }

    @ReactMethod
    fun setYearOfBirth(year: Int) {
        SdkCore.getInstance().userProfile.setYearOfBirth(year)
    }

    @ReactMethod
    fun setUtmSource(utmSource: String) {
        SdkCore.getInstance().userProfile.setUtmSource(utmSource)
    }

    @ReactMethod
    fun setUtmMedium(utmMedium: String) {
        SdkCore.getInstance().userProfile.setUtmMedium(utmMedium)
    }

    @ReactMethod
    fun setUtmCampaign(utmCampaign: String) {
        SdkCore.getInstance().userProfile.setUtmCampaign(utmCampaign)
    }

    @ReactMethod
    fun setUtmContent(utmContent: String) {
        SdkCore.getInstance().userProfile.setUtmContent(utmContent)
    }

    @ReactMethod
    fun setUtmTerm(utmTerm: String) {
        SdkCore.getInstance().userProfile.setUtmTerm(utmTerm)
    }

    @ReactMethod
    fun setFirstName(firstName: String?) {
        SdkCore.getInstance().userProfile.setFirstName(firstName)
    }

    @ReactMethod
    fun setLastName(lastName: String?) {
        SdkCore.getInstance().userProfile.setLastName(lastName)
    }

    /**
     * ensureInitialized runs with the React application context before the push module is reached
     * through SdkCore. The promise resolves with null once handlePushMessage returns.
     */
    @ReactMethod
    fun handlePushMessage(message: String, promise: Promise) {
        ContextInitializer.ensureInitialized(reactApplicationContext)
        SdkCore.getInstance().push.handlePushMessage(message)
        promise.resolve(null)
    }

    /**
     * Resolves with the boolean that isMinevelPush returns, after the same initialization step as
     * handlePushMessage.
     */
    @ReactMethod
    fun isMinevelPush(message: String, promise: Promise) {
        ContextInitializer.ensureInitialized(reactApplicationContext)
        promise.resolve(SdkCore.getInstance().push.isMinevelPush(message))
    }

    /**
     * When SdkCore has no context, the let block is skipped and the promise resolves with null
     * instead of an id.
     */
    @ReactMethod
    fun getMinevelId(promise: Promise) {
        val context = SdkCore.getInstance().getContext()
        promise.resolve(context?.let { SdkCoordinator.getInstance(it).minevelId })
    }

    /**
     * Order matters in the local reset. Values that must outlive the preference wipe are read
     * first, the preferences are cleared, caches and stored events are dropped, a new id is
     * generated, and only then are the saved values written back.
     */
    @ReactMethod
    fun renewMinevelId(promise: Promise) {
        val core = SdkCore.getInstance()
        core.getContext()
        val inAppModule = core.inApp as? ActiveInAppModule
        // When in-app is not active the local reset is skipped. The remote and CymeNia steps still
        // run.
        if (inAppModule != null) {
            // The coordinator is taken from the handler's target, which is cast to the active
            // in-app module type. It is also the lock object for the whole local reset.
            val coordinator = (inAppModule.requestHandler.target as ActiveInAppModule).coordinator
            // The whole local reset holds the coordinator lock. Without a context it only logs,
            // and the remote refresh, CymeNia cleanup and resolve below still run.
            synchronized(coordinator) {
                // The context comes from a reference held by the coordinator and may already be
                // null, which is why it is checked before any preference work.
                val context = coordinator.contextRef.get() as Context?
                if (context == null) {
                    SdkLog.logger.debug("renew Minevel Id but no context")
                } else {
                    val logger = SdkLog.logger
                    logger.debug("start renewing Minevel Id")
                    // The session is stopped before any state is cleared.
                    coordinator.stopSession()
                    // Values that have to survive clearing the preferences
                    val backup = PreferenceBackup.save(context)
                    // app_launched_time defaults to 0 and install_referrer_updated defaults to
                    // false when absent. Both are restored after the clear below.
                    val appLaunchedTime = Prefs.getLongPreference(
                        0L,
                        SdkCoordinator.getPreferences(context).context as Context,
                        "app_launched_time"
                    )
                    val installReferrerUpdated = Prefs.getBooleanPreference(
                        SdkCoordinator.getPreferences(context).context as Context,
                        "install_referrer_updated",
                        false
                    )
                    val editor = Prefs.getPreferences(SdkCoordinator.getPreferences(context).context as Context).preferences.edit()
                    editor.clear()
                    // A failed commit is only logged. The reset continues with whatever state the
                    // preferences are left in.
                    if (!editor.commit()) {
                        logger.warn("clearPreference fail")
                    }
                    coordinator.inAppManager?.reset()
                    // Clearing the static notification cache makes the service rebuild its list on
                    // next use rather than show entries from the old id.
                    NotificationJobIntentService.cachedNotificationList = null
                    val sessionEntries = SessionCache.entries
                    // The session entries are cleared while holding their own monitor, then
                    // reloaded from the context.
                    synchronized(sessionEntries) {
                        sessionEntries.clear()
                    }
                    SessionCache.reload(context)
                    coordinator.deepLinkTracker.update(null, null)
                    val eventDatabase = coordinator.dataStore
                    try {
                        // Deletes every row of the event table, since the whereClause and
                        // whereArgs are null. A null database throws inside the try, so it goes
                        // through the same log-and-handleError path as a failed delete.
                        eventDatabase.database!!.delete("minevel_event_string", null, null)
                    } catch (e: Throwable) {
                        SdkLog.logger.error(e, "delete all events failed")
                        eventDatabase.handleError(e)
                    }
                    // Events still queued in memory are dropped as well as the stored ones, so
                    // none are sent under the new id.
                    coordinator.eventQueue.clear()
                    // Generating and storing the id under a lock on the Prefs class keeps two
                    // renewals from interleaving between generating an id and writing it to
                    // QG_USER_ID. The block returns the id for the log line below.
                    val minevelId = synchronized(Prefs::class.java) {
                        val generatedId = Prefs.generateUserId(context)
                        Prefs.setLongPreference(generatedId, context, "QG_USER_ID")
                        logger.debug("Minevel Id is Generated: %s", generatedId)
                        generatedId
                    }
                    // appId and senderId must be written back from SdkCoordinator's values because
                    // the clear above erased them from preferences.
                    Prefs.setStringPreference(context, "appId", SdkCoordinator.appId)
                    Prefs.setStringPreference(context, "senderId", SdkCoordinator.senderId)
                    Prefs.setLongPreference(
                        appLaunchedTime,
                        SdkCoordinator.getPreferences(context).context as Context,
                        "app_launched_time"
                    )
                    Prefs.setBooleanPreference(
                        SdkCoordinator.getPreferences(context).context as Context,
                        "install_referrer_updated",
                        installReferrerUpdated
                    )
                    // The backup taken before the clear is applied last, after the individually
                    // restored values.
                    PreferenceBackup.restore(context, backup)
                    logger.info(
                        "finish renewing Minevel Id: appId=%s, minevelId=%s, senderId=%s",
                        SdkCoordinator.appId,
                        minevelId,
                        SdkCoordinator.senderId
                    )
                    // With local state rebuilt, the follow-up work starts: a NotificationTask,
                    // writing the literal 8.3.1 under sdkVersion, queueing a get_user_details job,
                    // stamping lastGetUserDetailsTime in seconds, and syncing collected device
                    // details.
                    NotificationTask(context, 0).execute()
                    coordinator.setProfileValue("8.3.1", "sdkVersion")
                    val intent = Intent(context, NotificationJobIntentService::class.java)
                    intent.action = "get_user_details"
                    NotificationJobIntentService.enqueueWork(context, intent)
                    Prefs.setLongPreference(Prefs.currentTimeSeconds(), context, "lastGetUserDetailsTime")
                    val deviceSettings = PermissionChecker(context, 20)
                    coordinator.syncUserDetails(true, DeviceInfoCollector(context, deviceSettings).collect(), null)
                }
            }
        }

        // This step runs whether or not the in-app reset above took place. It only queues a
        // RemoteRefreshTask when the remote module's target has a context.
        val remoteModule = core.config as? RemoteModuleImpl
        if (remoteModule != null) {
            val target = remoteModule.delegate.target as RemoteModuleImpl
            val context = target.getContext()
            if (context != null) {
                val executor = target.executor
                executor.enqueue(RemoteRefreshTask(executor, context, 1))
            }
        }

        // Drop the cached CymeNia identifiers so they are not carried over to the new Minevel ID.
        val cymeNia = core.tracker as? CymeNiaSdk
        if (cymeNia != null) {
            // The controller is reached through the dependencies' parent and may be null, in which
            // case the cached identifiers are left in place.
            val client = ((cymeNia.dependencies as CymeNiaDependencies).parent as CymeNiaSdk).controller as CymeNiaController?
            if (client != null) {
                val storage = client.cymeNiaCacheStorage
                storage.remove("cymeNiaUuid")
                storage.remove("cymeNiaUsid")
                storage.remove("cymeNiaSid")
            }
        }

        // The promise resolves with null in every path that reaches here, including when the
        // in-app, remote or CymeNia modules are absent or the context was null.
        promise.resolve(null)
    }

    /**
     * The callback receives whatever the in-app module returns. Nothing is converted here.
     */
    @ReactMethod
    @Suppress("kotlin:S6518")
    fun getStoredNotifications(callback: Callback) {
        callback.invoke(SdkCore.getInstance().inApp.getStoredNotifications())
    }

    @ReactMethod
    @Suppress("kotlin:S6518")
    fun deleteNotificationAtIndex(index: Int) {
        SdkCore.getInstance().inApp.deleteNotificationAtIndex(index)
    }

    @ReactMethod
    fun deleteStoredNotifications() {
        SdkCore.getInstance().inApp.deleteStoredNotifications()
    }

    @ReactMethod
    @Suppress("kotlin:S6518")
    fun setMaxNumStoredNotifications(max: Int) {
        SdkCore.getInstance().inApp.setMaxNumStoredNotifications(max)
    }

    @ReactMethod
    fun enablePushNotificationStorage() {
        SdkCore.getInstance().inApp.enablePushNotificationStorage()
    }

    /**
     * The day count is widened from Int to Long for the events module. setAttributionWindow below
     * does the same.
     */
    @ReactMethod
    fun setClickAttributionWindow(numDays: Int) {
        SdkCore.getInstance().events.setClickAttributionWindow(numDays.toLong())
    }

    @ReactMethod
    fun setAttributionWindow(numDays: Int) {
        SdkCore.getInstance().events.setAttributionWindow(numDays.toLong())
    }
    @ReactMethod
    fun flush() {
        SdkCoordinator.flush()
    }

    /**
     * Writes the flag directly to preferences under AIQP_SETTINGS_DISABLE using the React context,
     * without going through SdkCore.
     */
    @ReactMethod
    fun setPersonalizationDisabledStatus(boolean: Boolean) {
        Prefs.setBooleanPreference(reactApplicationContext, "AIQP_SETTINGS_DISABLE", boolean)
    }

    /**
     * Copies each personalized config entry into a bridge map as a string, then invokes the
     * callback with two arguments: the map and the current version name from verName.
     */
    @ReactMethod
    @Suppress("kotlin:S6518")
    fun getAllPersonalizedConfigs(callback: Callback) {
        val configDict = PersonalizationManager.personalizedConfigs
        val map = Arguments.createMap()
        for ((key, value) in configDict) {
            map.putString(key, value)
        }
        callback.invoke(map, verName)
    }

    /**
     * The arguments are reordered for processPersonalizationData: modelId first, then key,
     * campaignId and the JSON string.
     */
    @ReactMethod
    fun setAIQPConfigForKey(key: String?, campaignId: String?, modelId: String?, jsonString:String?) {
        PersonalizationManager.processPersonalizationData(modelId, key, campaignId, jsonString)
    }

    @ReactMethod
    @Suppress("kotlin:S6518")
    fun getPersonalizedConfig(
        key: String, campaignId: String, modelId: String,
        apikey: String, callback: Callback
    ) {
        // The first argument is the version name joined to modelId by the separator in the
        // literal, and apikey fills the position that setAIQPConfigForKey uses for the JSON
        // string. The callback receives the returned data as is.
        val data = PersonalizationManager.processPersonalizationData(
            this.verName + "``|``" + modelId,
            key,
            campaignId,
            apikey
        )

        callback.invoke(data)
    }

    @ReactMethod
    fun logEvent(eventName: String) {
        SdkCore.getInstance().events.logEvent(eventName)
    }

    /**
     * Only JSONException from converting the map is caught and turned into a rejection. Other
     * exceptions are not caught here.
     */
    @ReactMethod
    fun logEventWithParameters(event: String, map: ReadableMap, promise: Promise) {
        try {
            val parameters = map.toJSONObject()
            SdkCore.getInstance().events.logEventWithParameters(event, parameters)
            promise.resolve(null)
        } catch (e: JSONException) {
            Log.e(TAG, "ErrorConvertingMaptoJSON", e)
            promise.reject(e)
        }
    }

    /**
     * A null value falls back to a plain logEvent with no value to sum.
     */
    @ReactMethod
    fun logEventWithValueToSum(event: String, value: Double?) {
        // Without a value the event is logged alone.
        val events = SdkCore.getInstance().events
        if (value == null) events.logEvent(event) else events.logEventWithValueToSum(event, value)
    }

    /**
     * Same conversion and rejection rule as logEventWithParameters, with the value to sum passed
     * alongside.
     */
    @ReactMethod
    fun logEventWithParametersAndValueToSum(
        event: String,
        map: ReadableMap,
        valueToSum: Double,
        promise: Promise,
    ) {
        try {
            val parameters = map.toJSONObject()
            SdkCore.getInstance().events
                .logEventWithParametersAndValueToSum(event, parameters, valueToSum)
            promise.resolve(null)
        } catch (e: JSONException) {
            Log.e(TAG, "ErrorConvertingMaptoJSON", e)
            promise.reject(e)
        }
    }

    /**
     * Has no promise. The currency code may be null and is forwarded as given.
     */
    @ReactMethod
    fun logEventWithValueToSumAndCurrency(
        eventName: String,
        value: Double,
        currencyCode: String?,
    ) {
        SdkCore.getInstance().events
            .logEventWithValueToSumAndCurrency(eventName, value, currencyCode)
    }

    @ReactMethod
    fun logEventWithParametersAndValueToSumAndCurrency(
        event: String,
        map: ReadableMap, valueToSum: Double,
        currencyCode: String, promise: Promise,
    ) {
        try {
            val parameters = map.toJSONObject()
            SdkCore.getInstance().events
                .logEventWithParametersAndValueToSumAndCurrency(event, parameters, valueToSum, currencyCode)

            promise.resolve(null)
        } catch (e: JSONException) {
            Log.e(TAG, "ErrorConvertingMaptoJSON", e)
            promise.reject(e)
        }
    }

    /**
     * A NumberFormatException from the in-app call is reported as an unparseable modelId with a
     * fixed code and message. Other exceptions are not caught.
     */
    @ReactMethod
    fun logRecommendationClicked(
        result: String,
        modelId: String,
        featureName: String?,
        algoId: String,
        promise: Promise,
    ) {
        try {
            SdkCore.getInstance().inApp
                .logRecommendationClicked(result, modelId, featureName, algoId)

            promise.resolve(null)
        } catch (e: NumberFormatException) {
            Log.e(TAG, "NumberFormatException", e)
            promise.reject("InValid argument", "The provided `modelId` cannot be parsed as a long value")
        }
    }

    @ReactMethod
    fun getRecommendation(
        platform: String,
        modelId: String,
        eventParameters: ReadableMap?,
        promise: Promise,
    ) {
        // A null parameter map becomes an empty JSONObject, so the in-app call always receives an
        // object.
        try {
            val eventParametersJsonObject: JSONObject =
                if (eventParameters != null) eventParameters.toJSONObject() else JSONObject()

            // The PromiseCallback is responsible for resolving the promise. This method only
            // rejects when an exception is thrown synchronously.
            SdkCore.getInstance().inApp
                .getRecommendation(
                    platform,
                    modelId,
                    eventParametersJsonObject,
                    PromiseCallback(0, promise),
                )
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected Error", e)
            promise.reject(e)
        }
    }

    /**
     * A key is applied only when it is present and has a Boolean type. Missing or differently
     * typed keys are silently ignored and the promise still resolves.
     */
    @ReactMethod
    fun setDataTrackingConfig(reactMap: ReadableMap, promise: Promise) {
        try {
            val dataTrackingConfig = SdkCore.getInstance().getDataTrackingConfig()

            if (reactMap.hasKey("collectLocation") &&
                reactMap.getType("collectLocation") == ReadableType.Boolean) {
                dataTrackingConfig.collectLocation = reactMap.getBoolean("collectLocation")
                // The listener is notified after each change, so a map with both keys triggers two
                // notifications, and the second one sees both updated values.
                val listener = dataTrackingConfig.listener as DeviceInfoCollector?
                listener?.onTrackingConfigChanged(dataTrackingConfig)
            }

            if (reactMap.hasKey("collectAaid") &&
                reactMap.getType("collectAaid") == ReadableType.Boolean) {
                dataTrackingConfig.collectAaid = reactMap.getBoolean("collectAaid")
                val listener = dataTrackingConfig.listener as DeviceInfoCollector?
                listener?.onTrackingConfigChanged(dataTrackingConfig)
            }

            promise.resolve(null)
        } catch (e: Exception) {
            Log.e(TAG, "Error in setDataTrackingConfig$e")
            promise.reject(e)
        }
    }

    /**
     * Resolves with a map holding the two boolean flags currently set in the tracking config.
     */
    @ReactMethod
    fun getDataTrackingConfig(promise: Promise) {
        try {
            val config = SdkCore.getInstance().getDataTrackingConfig()

            val map = Arguments.createMap()

            map.putBoolean("collectLocation", config.collectLocation)
            map.putBoolean("collectAaid", config.collectAaid)

            promise.resolve(map)
        } catch (e: Exception) {
            Log.e(TAG, "Error in getDataTrackingConfig", e)
            promise.reject(e)
        }
    }

    /**
     * Hiding is posted through MainThreadRunner. When the in-app module is not active, or its
     * manager is null, nothing is hidden but the promise still resolves.
     */
    @ReactMethod
    fun removeInAppCampaign(promise: Promise) {
        try {
            val inAppModule = SdkCore.getInstance().inApp as? ActiveInAppModule
            if (inAppModule != null) {
                val inAppManager = inAppModule.coordinator.inAppManager
                if (inAppManager == null) {
                    SdkLog.logger.warn("Failed to hide in-app campaigns since inAppManager is null.")
                } else {
                    MainThreadRunner.post(InAppCleanupTask(inAppManager, 0))
                }
            }

            promise.resolve(null)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error", e)
            promise.reject(e)
        }
    }

    /**
     * With an activity, the in-app manager is created if the coordinator or its manager is
     * missing, after the app state is marked as foreground. The activity is then handed to
     * whichever in-app module type is currently installed.
     */
    private fun initInApp(apiKey: String, bundleID: String, i: Int) {
        val activity = currentActivity
        if (activity != null) {
            val application = activity.application
            val coordinator = SdkCoordinator.instance
            if (coordinator == null || coordinator.inAppManager == null) {
                ActivityTracker.onStateChanged(application, AppState.FOREGROUND)
                SdkCoordinator.initInAppManager(application)
            }

            val pendingModule = SdkCore.getInstance().inApp as? PendingInAppModule
            if (pendingModule != null) {
                SdkLog.logger.debug("setInAppCurrActivity but not ready: %s", activity)
                // A pending module keeps only a weak reference, so it does not hold the activity
                // alive.
                pendingModule.currentActivity = WeakReference(activity)
            }
            if (SdkCore.getInstance().inApp is ActiveInAppModule) {
                // initInAppManager is called again here even if it already ran above. The activity
                // task is posted only when a manager exists afterwards.
                SdkCoordinator.initInAppManager(activity.application)
                val inAppManager = SdkCoordinator.instance?.inAppManager
                if (inAppManager != null) {
                    MainThreadRunner.post(InAppActivityTask(15, activity, inAppManager))
                }
            }
        } else {
            // Retry getting the activity with a delay
            if (i < MAX_RETRIES) {
                // The delay grows linearly and is capped at MAX_DELAY: retries 0 to 4 sleep 50,
                // 100, 150, 200 and 200 ms, about 700 ms in total. Thread.sleep blocks whichever
                // thread called initInApp.
                val delay = Math.min(INITIAL_RETRY_DELAY * (i + 1), MAX_DELAY)
                try {
                    Thread.sleep(delay.toLong()) // Wait before retrying
                } catch (e: InterruptedException) {
                    // The interrupt flag is set again before rethrowing, so code further up the
                    // stack can still see the interruption.
                    Thread.currentThread().interrupt() // Restore interrupted status
                    Log.e(TAG, "Thread interrupted while sleeping", e)
                    throw e
                }
                // The retry is a recursive call with i increased by one. Once i reaches
                // MAX_RETRIES, the else branch stops the recursion.
                initInApp(apiKey, bundleID, i + 1)
            } else {
                // Give up after the retries and record the failure
                ContextInitializer.ensureInitialized(reactApplicationContext)
                SdkCore.getInstance().events.logEvent("RNAiqua_cant_get_activity")
                Log.e(TAG, "getCurrentActivity() == null")
            }
        }
    }

    companion object {
        /**
         * NAME is the module name JavaScript uses to look up this module. TAG is the tag for Log
         * calls in this class.
         */
        const val NAME = "Minevel"
        private const val MAX_RETRIES = 5 // Maximum number of retries

        private const val INITIAL_RETRY_DELAY = 50 // Initial retry delay in milliseconds

        private const val MAX_DELAY = 200
        const val TAG = "RNMinevelModule"
    }
}
