/*
 * Coordinates an Android analytics and messaging SDK around one shared instance, created by
 * initializeSdk or getInstance, that holds a weak context, two database singletons and an
 * EventBatcher. Tracking calls pass through sendEvent, which validates the name, adds attribution
 * and notification ids, stores the JSON through storeEvent and may offer the event to InAppManager
 * for matching. Preferences carry appId, senderId, attribution windows and timestamps between
 * calls, so initializeSdk has to store the ids before initialize can proceed. initRecommendation
 * wires the recommendation client and registers the activity listener that starts sessions.
 * User-details and recommendation requests share the ResultDispatcher taken from SdkCore.
 */
package app.compat.util

import callbacks.AsyncResultCallback
import app.events.RequestFailureCallback
import deeplink.AnalyticsTracker
import deeplink.AttributionTracker
import deeplink.EventCallbackTask as EventDispatchRunnable
import app.tracking.EventBatcher
import bootstrap.ComponentSetup
import app.inbox.PersonalizationManager
import app.bridge.TaskBridge
import callbacks.ResultCallback
import app.common.DataCollectorParser
import app.remoteconfig.DataCollector as DataCollectorConfig
import app.permissions.PermissionChecker
import deferred.DeferredRunnable
import app.tasks.FlagTask
import eventdb.EventDatabase
import eventrecord.EventRecord
import storage.DbAdapter
import handlers.ResponseHandler
import handlers.RetryRunnable
import app.tracking.TrackingConfig as SdkConfig
import status.SdkState
import bridge.BridgeError
import app.http.ResultDispatcher
import channels.NotificationManagerHelper
import config.ConfigHolder
import recommendation.RecommendationClient
import runtime.ActivityTracker
import runtime.AppState
import runtime.ListenerTask
import logging.SdkLogger as Logger
import app.sdk.SdkManager as SdkCore
import threading.ThreadUtils
import storage.CacheStorage
import app.compat.util.ClosedException.INSTANCE as UserDetailsError
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import com.minevel.aiqua.sdk.NotificationJobIntentService
import java.io.File
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Both initializeSdk and getInstance create this class only while the companion's instance is
 * null. Construction has side effects beyond allocation: it opens databases, deletes cached files,
 * creates notification channels and replaces the default uncaught exception handler.
 */
class SdkCoordinator(context: Context) {
    @JvmField
    var recommendation: RecommendationClient? = null

    @JvmField
    var inAppManager: InAppManager? = null

    @JvmField
    val executor: ExecutorService = Executors.newFixedThreadPool(4)

    @JvmField
    var displayImmediately = true

    @JvmField
    var processRetryCount = 0

    @JvmField
    val listener = ActivityStateListener(this, 0)

    @JvmField
    val contextRef: WeakReference<Context> = WeakReference(context)

    @JvmField
    val restClient: ResultDispatcher = SdkCore.getInstance().requestQueue

    @JvmField
    val deepLinkTracker = AttributionTracker()

    @JvmField
    val eventStore: EventDatabase

    @JvmField
    val dataStore: DbAdapter

    @JvmField
    val eventQueue: EventBatcher

    /**
     * Builds a new config on every read by loading it through a fresh TaskBridge, so repeated
     * reads repeat the load. Once the context is cleared it returns a default SdkConfig instead.
     */
    val inAppConfig: SdkConfig
        get() {
            if (contextRef.get() != null) {
                val bridge = TaskBridge(contextRef.get()!!, eventQueue)
                val config = bridge.loadTrackingConfig()
                config.loader = bridge
                return config
            }
            return SdkConfig()
        }

    /**
     * Builds the request URL from the client's endpoint, appId and userId plus scenarioId,
     * optional product_id and inputData, then submits it with callbacks wrapped in
     * RecommendationCallback. onStart and onFinish bracket every attempt, including attempts that
     * fail validation early.
     */
    @Throws(JSONException::class)
    fun getRecommendation(
        scenarioId: String?,
        productId: String?,
        inputData: JSONObject?,
        callback: AsyncResultCallback,
    ) {
        // Copied to a local so the null check and the lock both use the same client, even if
        // initRecommendation replaces the field meanwhile.
        val recommendationRef = recommendation
        if (recommendationRef == null) {
            Logger.logWriter.warn("getRecommendationWithScenarioId() called while Minevel SDK is initializing or recommendation url is invalid")
            return
        }
        val drippingCallback: AsyncResultCallback = RecommendationCallback(this, callback)
        // Requests that share one client run one at a time through this block.
        synchronized(recommendationRef) {
            drippingCallback.onStart()
            try {
                // A null or empty scenarioId is reported through the callback as InvalidParameters
                // rather than thrown. The finally block still calls onFinish.
                if (scenarioId == null || scenarioId.length == 0) {
                    Logger.logWriter.error("invalid scenarioId")
                    drippingCallback.onResult(BridgeError.InvalidParameters, null, null)
                    return
                }
                // For example, endpoint E, appId A and scenario S give
                // E/api/v1.0/app/A/scenarios/S/recommendation.
                val urlString = (recommendationRef.endpoint as String) + "/api/v1.0/app/" +
                        (recommendationRef.appId as String) + "/scenarios/" + scenarioId + "/recommendation"
                try {
                    // The URL is built only to validate the string. A malformed result ends the
                    // call with InvalidParameters.
                    URL(urlString)
                } catch (e: MalformedURLException) {
                    Logger.logWriter.logException(e, "Error fetching recommendation")
                    drippingCallback.onResult(BridgeError.InvalidParameters, null, null)
                    return
                }
                val built = Uri.parse(urlString).buildUpon()
                    .appendQueryParameter("uid", recommendationRef.userId.toString())
                if (productId != null) {
                    built.appendQueryParameter("product_id", productId)
                }
                // Renames num to num_items inside the caller's own JSONObject, so the caller sees
                // the change. num 5 becomes num_items 5, and a value optInt cannot read as an int
                // becomes 0.
                if (inputData != null && inputData.has("num")) {
                    inputData.put("num_items", inputData.optInt("num", 0))
                    inputData.remove("num")
                }
                RecommendationClient.omitNullParameters(inputData, built)
                val finalUrl = built.toString()
                Logger.logWriter.debug("Recommendation URL: $finalUrl")
                // Both ResponseHandler and RequestFailureCallback report back into the same
                // wrapped callback.
                android.support.v4.media.session.a_2.c(
                    recommendationRef.restClient as ResultDispatcher,
                    finalUrl,
                    ResponseHandler(drippingCallback, 1),
                    RequestFailureCallback(drippingCallback, 4),
                    48
                )
            } finally {
                drippingCallback.onFinish()
            }
        }
    }

    /**
     * Restores appId and senderId from preferences. Unless an implicit call comes within 12 hours
     * of the last fetch, it then starts a user-details job and a remote config fetch.
     * initializeSdk calls it with false and getInstance with true.
     */
    fun initialize(background: Boolean) {
        val ctx = contextRef.get()
        if (ctx == null) {
            Logger.logWriter.debug("initialize but no context: %b", background)
            return
        }
        val savedAppId = SdkUtils.getPreferences(ctx).getString("appId", "")
        val savedSenderId = SdkUtils.getPreferences(ctx).getString("senderId", "")!!
        // Both ids are written by initializeSdk; if either stored value is empty, nothing is
        // initialized.
        if (savedSenderId.isEmpty() || savedAppId!!.isEmpty()) {
            Logger.logWriter.debug("Please call initializeSdk function in onCreate() method")
            return
        }
        // Copied into the companion fields so later code can read the stored ids in a process
        // where initializeSdk has not run.
        appId = savedAppId
        senderId = savedSenderId
        if (background) {
            val lastCall = SdkUtils.getPreferences(ctx).getLong(
                "lastGetUserDetailsTime", 0L
            )
            // user details are fetched at most every 12 hours on implicit initialization
            val secondsSinceLastCall = SdkUtils.currentTimeSeconds() - lastCall
            // A last fetch 10000 seconds ago is below 43200, so the call returns; one 50000
            // seconds ago goes on to fetch.
            if (secondsSinceLastCall < 43200L) {
                Logger.logWriter.info(
                    "initialize (implicit, not fetch): appId=%s, minevelId=%s, senderId=%s",
                    appId, minevelId, senderId
                )
                return
            }
        }
        Logger.logWriter.info(
            "initialize: implicit=%b, appId=%s, minevelId=%s, senderId=%s",
            background, appId, minevelId, senderId
        )
        val q = eventQueue
        ThreadUtils.post(FlagTask(false, q, 3))
        // The user-details request runs in NotificationJobIntentService under the get_user_details
        // action. The timestamp is stored right after enqueueing, so a job that later fails still
        // counts toward the 12-hour limit.
        val intent = Intent(ctx, NotificationJobIntentService::class.java)
        intent.action = "get_user_details"
        NotificationJobIntentService.enqueueWork(ctx, intent)
        SdkUtils.setLongPreference(SdkUtils.currentTimeSeconds(), ctx, "lastGetUserDetailsTime")
        val configResult = getPreferences(ctx).getDataCollectorConfig()
        // An explicit call forces a refresh unless SdkCore's state reports Created; implicit calls
        // never force one.
        val forceRefresh = !background && SdkCore.holder.get().state.d() != SdkState.Created
        // RemoteConfigCallback receives the data collector config that was stored before this
        // fetch, together with the appId. CampaignPayloadHandler handles the last callback.
        SdkCore.getInstance().remoteConfigFetcher.fetch(
            ctx,
            savedAppId,
            forceRefresh,
            RemoteConfigCallback(this, configResult, savedAppId),
            { CampaignPayloadHandler(this, savedAppId, 1)(it) }
        )
    }

    /**
     * Builds a user-details URL from the stored user_endpoint with eight query parameters and
     * submits it through the shared request queue. Responses reach CampaignPayloadHandler and
     * errors reach FailureCallback, both through callbacks tied to a ConfigHolder backed by
     * CacheStorage.
     */
    fun fetchUserDetails(
        inAppEnabled: Boolean?,
        geofencingEnabled: Boolean?,
        callback: ResultCallback?,
    ) {
        val ctx = contextRef.get() ?: return
        val app = ctx.applicationContext as Application
        // Acts on the companion's instance, not necessarily on this object, and creates its in-app
        // manager only if it has none.
        initInAppManager(app)
        val client = restClient
        val userDetailsHolder = ConfigHolder(9, false)
        userDetailsHolder.source = CacheStorage(app)
        val preferenceRepository = ConfigHolder(app)
        val baseUrl = SdkUtils.getStringPreference(app, "user_endpoint", null)
        // Both flags are force-unwrapped, so callers must pass non-null values. startSession
        // passes true and the bridge's geofencing setting.
        val inApp: Boolean = inAppEnabled!!
        val geofencing: Boolean = geofencingEnabled!!
        val onResponse = CampaignPayloadHandler(this, callback, 0)
        val onError = FailureCallback(0)
        // With no stored endpoint, onError receives UserDetailsError and no request is sent.
        if (baseUrl == null) {
            Logger.logWriter.error("user server url is null")
            onError.invoke(UserDetailsError)
            return
        }
        val pushEnabled = SdkUtils.getBooleanPreference(app, "aiq_push_enabled", false)
        val fepSet = SdkUtils.getStringPreference(app, "fep", "")
        // exitPush is 1 only when the fep preference is empty or absent.
        val exitPush = fepSet.length == 0
        val elapsed = System.currentTimeMillis() -
                SdkUtils.getLongPreference(0L, app, "userIdCreateTime")
        // A user id created 5 hours ago gives firstTime 1, and one created 30 hours ago gives 0.
        // With no stored userIdCreateTime, the elapsed value is the whole current time in
        // milliseconds, which gives 0.
        val firstTime = elapsed < TimeUnit.DAYS.toMillis(1L)
        val urlParams = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("device", "android")
            .appendQueryParameter("appId", preferenceRepository.getAppId())
            .appendQueryParameter("userId", SdkUtils.getUserId(app).toString())
            .appendQueryParameter("inapp", if (inApp) "1" else "0")
            .appendQueryParameter("geofencing", if (geofencing) "1" else "0")
            .appendQueryParameter("pushNotifications", if (pushEnabled) "1" else "0")
            .appendQueryParameter("exitPush", if (exitPush) "1" else "0")
            .appendQueryParameter("firstTime", if (firstTime) "1" else "0")
            .toString()
        try {
            // Validation only, as in getRecommendation.
            URL(urlParams)
        } catch (e: MalformedURLException) {
            Logger.logWriter.logException(e, "URL: $urlParams is invalid")
            onError.invoke(UserDetailsError)
            return
        }
        android.support.v4.media.session.a_2.c(
            client,
            urlParams,
            ResponseCallback(userDetailsHolder, onError, onResponse, 0),
            ErrorCallback(userDetailsHolder, onError, onResponse, 0),
            16
        )
    }

    /**
     * Empty string when there is no context or no stored user id.
     */
    val minevelId: String
        get() = minevelIdValue?.toString() ?: ""

    /**
     * Read from preferences on every access rather than cached; null once the context is cleared.
     */
    val minevelIdValue: Long?
        get() {
            if (contextRef.get() == null) return null
            return SdkUtils.getUserId(contextRef.get()!!)
        }

    /**
     * initRecommendation calls this when ActivityTracker reports the foreground. It logs
     * first_app_launched once per install and app_launched on every call, and it records the
     * previous launch time for deep-link reporting. It then runs NotificationTask, stamps
     * sdkVersion into the profile and fetches user details.
     */
    fun startSession() {
        val logWriter = Logger.logWriter
        logWriter.debug("start session")
        val ctx = contextRef.get() ?: return
        val q = eventQueue
        ThreadUtils.post(FlagTask(false, q, 3))
        // firstLaunchTime is written before the event is tracked, so later calls never fire
        // first_app_launched again.
        if (SdkUtils.getLongPreference(0L, ctx, "firstLaunchTime") == 0L) {
            SdkUtils.setLongPreference(System.currentTimeMillis(), ctx, "firstLaunchTime")
            trackSimpleEvent("first_app_launched")
        }
        trackSimpleEvent("app_launched")
        val tracker = deepLinkTracker
        val now = System.currentTimeMillis()
        // The previous launch time is read before the new one is stored, so the tracker keeps the
        // launch before this session; processActivityIntent reports that value with deep links.
        tracker.lastAppLaunchedTime = SdkUtils.getLongPreference(0L, ctx, "app_launched_time")
        SdkUtils.setLongPreference(now, ctx, "app_launched_time")
        logWriter.debug("last app launched time: %d", tracker.lastAppLaunchedTime)
        NotificationTask(ctx, 0).execute()
        // Arguments run value first, then key, in setProfileValue's order.
        setProfileValue("8.3.1", "sdkVersion")
        val source = PermissionChecker(ctx, 20)
        // In-app is always requested here, while the geofencing flag comes from a TaskBridge built
        // around a PermissionChecker.
        fetchUserDetails(true, TaskBridge(ctx, source).isGeofencingEnabled(), ResultCallback(4, this, ctx))
    }

    /**
     * Stores the view attribution window in seconds; zero or a negative value falls back to 3600,
     * one hour. getLastNotificationId reads it when sendEvent looks up lastNotification.
     */
    fun setAttributionWindow(seconds: Long) {
        val ctx = contextRef.get() ?: return
        var window = seconds
        if (seconds <= 0) {
            Logger.logWriter.warn("Invalid attribution window. Use default value instead")
            window = 3600L
        }
        SdkUtils.setLongPreference(window, ctx, "attributionWindow")
    }

    /**
     * Click counterpart of setAttributionWindow. It defaults to 86400 seconds, one day, and is
     * read when sendEvent looks up lastClickNotification.
     */
    fun setClickAttributionWindow(seconds: Long) {
        val ctx = contextRef.get() ?: return
        var window = seconds
        if (seconds <= 0) {
            Logger.logWriter.warn("Invalid attribution window. Use default value instead")
            window = 86400L
        }
        SdkUtils.setLongPreference(window, ctx, "clickAttributionWindow")
    }

    /**
     * Parses a JSON preference holding time and id, and returns the id only while the entry is
     * younger than the window in seconds. Stale, empty or unparsable entries give null, and a
     * cleared context gives 0.
     */
    fun getLastNotificationId(field: String, windowField: String, defaultWindow: Long): Long? {
        val ctx = contextRef.get() ?: return 0L
        val notificationStr = SdkUtils.getPreferences(ctx).getString(field, "")!!
        if (notificationStr.isNotEmpty()) {
            try {
                val window = SdkUtils.getPreferences(ctx).getLong(windowField, defaultWindow)
                val obj = JSONObject(notificationStr)
                val timestamp = obj.optLong("time", 0L)
                // With time 1000 and a window of 3600, the id is returned at now 4000 (3000 <
                // 3600) but not at now 5000. A missing time reads as 0.
                if (SdkUtils.currentTimeSeconds() - timestamp < window) {
                    // optLong yields 0 when the id key is missing.
                    return obj.optLong("id")
                }
            } catch (e: JSONException) {
                Logger.logWriter.logFailure(e, "JSONException in getting the notification id from preferences")
            }
        }
        return null
    }

    /**
     * Writes one key into the batcher's profile under its lock and persists the whole profile as
     * the profileAsString preference. A failure is only logged, and the finally block still
     * releases the lock.
     */
    fun setProfileValue(value: Any?, key: String) {
        val q = eventQueue
        val lock = q.lock
        lock.lock()
        try {
            try {
                q.profile.put(key, value)
                val profile = q.profile.toString()
                // The preference store's source is cast to Context, so it must be one for the
                // profile to persist.
                SdkUtils.setStringPreference(q.preferenceStore.source as Context, "profileAsString", profile)
            } catch (e: Throwable) {
                Logger.logWriter.logException(e, "Failed to set profile data")
            }
        } finally {
            lock.unlock()
        }
        // Read after the lock is released. An interval of 0 means no batching, so each profile
        // change is flushed at once.
        if (q.batchIntervalSeconds == 0L) {
            q.flushAsync()
        }
    }

    /**
     * gcmId is reserved and rejected. null is stored as JSONObject.NULL, and only numbers,
     * strings, booleans or JSONObject.NULL are stored. Values of any other type are dropped
     * without a log.
     */
    fun setAttribute(value: Any?, key: String) {
        if ("gcmId" == key) {
            Logger.logWriter.error("Keys cannot be %s", "gcmId")
            return
        }
        if (value == null) {
            setProfileValue(JSONObject.NULL, key)
        } else if (value is Number || value is String || value is Boolean || value === JSONObject.NULL) {
            setProfileValue(value, key)
        }
    }

    /**
     * These helpers all ask sendEvent to attach notification attribution; only
     * logRecommendationClicked turns that off.
     */
    fun trackSimpleEvent(eventName: String) {
        sendEvent(eventName, null, null, null, true)
    }

    fun trackEvent(eventName: String, properties: JSONObject?) {
        sendEvent(eventName, properties, null, null, true)
    }

    fun trackException(properties: JSONObject?) {
        sendEvent("qg_exception", properties, null, null, true)
    }

    /**
     * Validates the name, then builds the event JSON from parameters, attribution keys, revenue
     * and notification ids. It stores the event twice, as JSON through storeEvent and as an
     * EventRecord in eventStore, and then offers it to the in-app manager. Anything thrown inside
     * the try is logged, not propagated.
     */
    fun sendEvent(
        eventName: String?,
        properties: JSONObject?,
        revenue: Double?,
        revenueCurrency: String?,
        checkNotificationId: Boolean,
    ) {
        val q = eventStore
        val ctx = contextRef.get() ?: return
        try {
            // A null name, a dot in the name or more than 64 characters drops the event. 64
            // characters pass and 65 do not.
            if (eventName == null) return
            if (eventName.contains(".")) {
                Logger.logWriter.error("eventName should not contain \".\" ")
                return
            }
            if (eventName.length > 64) {
                Logger.logWriter.error("eventName should be maximum of 64 characters")
                return
            }
            // Clears the companion's notificationClicked flag whenever a click event is tracked,
            // in any letter case.
            if ("notification_clicked".equals(eventName, ignoreCase = true)) {
                notificationClicked = false
            }
            val jsonObject = JSONObject()
            jsonObject.put("eventName", eventName)
            jsonObject.put("parameters", properties)
            // Reads entries 0 to 4 of ATTRIBUTION_KEYS, so that array needs at least five. Keys
            // also listed in ADS_KEYS go into a nested ads object; all others sit at the top
            // level.
            val utmParams = deepLinkTracker.getAttribution(ctx)
            if (utmParams != null) {
                val keys = DeepLinkParams.ATTRIBUTION_KEYS
                for (i in 0 until 5) {
                    val key = keys[i]
                    val value = utmParams.opt(key)
                    if (value != null) {
                        if (DeepLinkParams.ADS_KEYS.contains(key)) {
                            val adsObj = jsonObject.optJSONObject("ads") ?: JSONObject()
                            adsObj.put(key, value)
                            jsonObject.put("ads", adsObj)
                        } else {
                            jsonObject.put(key, value)
                        }
                    }
                }
            }
            // org.json's put with a null value removes the key, so no vts appears when revenue is
            // null.
            jsonObject.put("vts", revenue)
            // Only three-character currency strings are kept; anything else is dropped without a
            // log.
            if (revenueCurrency != null && revenueCurrency.length == 3) {
                jsonObject.put("vtsCurr", revenueCurrency)
            }
            // Adds the last viewed notification id that is still inside the view window, and sets
            // dripPush when that id equals the stored dp preference. The last clicked id inside
            // the click window goes into lastClkdNotId.
            if (checkNotificationId) {
                val notificationId = getLastNotificationId(
                    "lastNotification",
                    "attributionWindow", 3600L
                )
                if (notificationId != null) {
                    jsonObject.put("notificationId", notificationId)
                    if (SdkUtils.getLongPreference(0L, ctx, "dp") == notificationId.toLong()) {
                        jsonObject.put("dripPush", true)
                    }
                }
                val clickId = getLastNotificationId(
                    "lastClickNotification",
                    "clickAttributionWindow", 86400L
                )
                if (clickId != null) {
                    jsonObject.put("lastClkdNotId", clickId)
                }
            }
            // storeEvent adds uuid and qgts to this same JSON object before the EventRecord is
            // written.
            storeEvent(jsonObject)
            q.insert(EventRecord(System.currentTimeMillis(), eventName, properties))
            q.cleanUp()
            // Launch events are stored but never matched against in-app messages.
            val shouldMatch = !eventName.equals("app_launched", ignoreCase = true) &&
                    !eventName.equals("first_app_launched", ignoreCase = true)
            val manager = inAppManager
            if (manager != null) {
                if (!shouldMatch) {
                    return
                }
                // After stopSession, matching is posted to run one second later instead of on the
                // calling thread.
                if (displayImmediately) {
                    manager.matchAndDisplay(eventName, properties)
                } else {
                    Logger.logWriter.debug("match and display (delay): %s, %s", eventName, properties)
                    ThreadUtils.postDelayed(DeferredRunnable(this, eventName, properties, 7), 1000L)
                }
            }
        } catch (e: Throwable) {
            Logger.logWriter.logFailure(
                e, "Error in sending event: %s, %s, %s, %s, %b",
                eventName, properties, revenue, revenueCurrency, checkNotificationId
            )
        }
    }

    /**
     * Handles a link whose attribution query parameter has the form id.click. It saves the id as
     * both the last click and the last notification and tracks notification_clicked, then tracks
     * qg_line_click with the URL and up to five LINE_PARAMS values.
     */
    fun handleLineUrl(uri: Uri) {
        val notificationId: Long
        try {
            val attrValue = uri.getQueryParameter("aiqua_attr")
            if (attrValue == null || attrValue.trim().isEmpty()) return
            // 123.click gives id 123, and the suffix is matched in any case. 123.view, .click or a
            // value with no dot returns silently, while abc.click fails toLong and is logged.
            val parts = attrValue.split(Regex("\\."))
            if (parts.size < 2 || parts[0].trim().isEmpty() || !parts[1].equals("click", ignoreCase = true)) {
                return
            }
            notificationId = parts[0].toLong()
        } catch (e: JSONException) {
            Logger.logWriter.logFailure(e, "error in handle Line URL")
            return
        } catch (e: NumberFormatException) {
            Logger.logWriter.logFailure(e, "Notification ID can not be converted to long")
            return
        }
        // The preferences are written before the event, so the notification_clicked event tracked
        // next can attribute to this id.
        try {
            if (contextRef.get() != null) {
                SdkUtils.setLastClickNotification(contextRef.get()!!, notificationId)
                SdkUtils.saveNotificationTime(notificationId, contextRef.get()!!, "lastNotification")
            }
            val clickJson = JSONObject().put("notificationId", notificationId)
            trackEvent("notification_clicked", clickJson)
        } catch (e: JSONException) {
            Logger.logWriter.logFailure(e, "error in handle Line URL")
            return
        } catch (e: NumberFormatException) {
            Logger.logWriter.logFailure(e, "Notification ID can not be converted to long")
            return
        }
        try {
            val jsonObject = JSONObject()
            jsonObject.put("url", uri.toString())
            val lineParams = DeepLinkParams.LINE_PARAMS
            // Reads entries 0 to 4 of LINE_PARAMS and skips blank values.
            for (i in 0 until 5) {
                val k = lineParams[i]
                val value = uri.getQueryParameter(k)
                if (value != null && !value.trim().isEmpty()) {
                    jsonObject.put(k, value)
                }
            }
            trackEvent("qg_line_click", jsonObject)
        } catch (e: JSONException) {
            Logger.logWriter.logFailure(e, "error in handle Line URL")
        }
    }

    /**
     * Copies each follower flag into the profile only when its parameter is present. parseBoolean
     * accepts true in any case and treats everything else, including absence, as false. When both
     * flags are true, line_uid and line_channel_id are blanked to empty strings.
     */
    fun syncFollowerState(uri: Uri) {
        val lineFollowerState = uri.getQueryParameter("aiq_id_line_not_follower")
        if (lineFollowerState != null) {
            setProfileValue(java.lang.Boolean.parseBoolean(lineFollowerState), "line_not_follower")
        }
        val qgFollowerState = uri.getQueryParameter("qg_not_follower")
        if (qgFollowerState != null) {
            setProfileValue(java.lang.Boolean.parseBoolean(qgFollowerState), "qg_not_follower")
        }
        if (java.lang.Boolean.parseBoolean(lineFollowerState) &&
            java.lang.Boolean.parseBoolean(qgFollowerState)) {
            setProfileValue("", "line_uid")
            setProfileValue("", "line_channel_id")
        }
    }

    /**
     * Stamps the event with a random uuid and qgts, inserts it through the batcher's DbAdapter
     * and, on success, posts it to SdkCore's event tracker when that tracker is an
     * AnalyticsTracker. It always flushes when batching is off; otherwise it flushes only once the
     * event table holds 100 or more rows.
     */
    fun storeEvent(event: JSONObject) {
        val q = eventQueue
        val adapter = q.dbAdapter
        var rowCount = 0
        try {
            val now = System.currentTimeMillis()
            event.put("uuid", UUID.randomUUID().toString())
            // qgts is whole seconds; 5500 ms gives 5.
            event.put("qgts", now / 1000)
            // A negative insert result skips the dispatch, but the flush check below still runs.
            if (adapter.insertEvent(event, now) >= 0L) {
                val tracker = SdkCore.holder.get().eventTracker
                val analyticsTracker = tracker as? AnalyticsTracker
                if (analyticsTracker != null) {
                    ThreadUtils.post(EventDispatchRunnable(event, analyticsTracker, 1))
                }
            }
        } catch (e: Throwable) {
            Logger.logWriter.logException(e, "Failed to add event")
        }
        // with batching enabled, flush only once enough events are queued
        if (q.batchIntervalSeconds != 0L) {
            try {
                // If counting fails, rowCount stays 0, so this event does not trigger a flush.
                rowCount = DatabaseUtils.queryNumEntries(adapter.database, "minevel_event_string").toInt()
            } catch (e: Throwable) {
                Logger.logWriter.logFailure(e, "get row count failed")
                adapter.handleError(e)
            }
            // 99 rows return without flushing, and the 100th stored row triggers flushAsync.
            if (rowCount < 100) {
                return
            }
        }
        q.flushAsync()
    }

    fun flush() {
        Logger.logWriter.debug("flush")
        eventQueue.flushAsync()
    }

    /**
     * When in-app config is enabled and the activity intent carries data, marks the intent so it
     * is processed once and copies identifier and follower parameters into the profile. It then
     * reports the link with UTM and ASI parameters as aiq_deep_link_redirected and may add an
     * attribution record.
     */
    fun processActivityIntent(activity: Activity) {
        val inApp = inAppConfig
        if (!inApp.enabled) {
            processRetryCount = 0
            return
        }
        val intent = activity.intent ?: run {
            Logger.logWriter.debug("process activity intent but no intent: %s", activity)
            processRetryCount = 0
            return
        }
        val url = intent.data ?: run {
            processRetryCount = 0
            return
        }
        try {
            // A repeat call for the same intent returns here, without resetting processRetryCount.
            if (intent.getBooleanExtra("aiq_intent_handled", false)) {
                return
            }
            intent.putExtra("aiq_intent_handled", true)
        } catch (t: Throwable) {
            val logWriter = Logger.logWriter
            logWriter.logFailure(t, "process activity intent failed")
            ++processRetryCount
            if (processRetryCount < 5) {
                logWriter.debug("retry process activity intent: %d", processRetryCount)
                ThreadUtils.postDelayed(RetryRunnable(14, this, activity), 100L)
            } else {
                logWriter.debug("retry process activity intent failed")
                processRetryCount = 0
            }
            return
        }
        processRetryCount = 0
        try {
            val userId = url.getQueryParameter("_lnuid")
            val channelId = url.getQueryParameter("_lnchid")
            // _lnuid and _lnchid must both be present and non-blank before they are stored and
            // handleLineUrl runs.
            if (userId != null && channelId != null) {
                val uidTrimmed = userId.trim()
                val channelTrimmed = channelId.trim()
                if (uidTrimmed.isNotEmpty() && channelTrimmed.isNotEmpty()) {
                    setProfileValue(uidTrimmed, "line_uid")
                    setProfileValue(channelTrimmed, "line_channel_id")
                    handleLineUrl(url)
                }
            }
            // Runs whether or not the identifier parameters were present.
            syncFollowerState(url)
        } catch (t: Throwable) {
            Logger.logWriter.logFailure(t, "handle url cookie sync failed: %s", url)
        }
        val tracker = deepLinkTracker
        val ctx = contextRef.get()
        if (ctx != null) {
            // Falls back to the stored launch time when startSession has not set it in this
            // process.
            if (tracker.lastAppLaunchedTime == 0L) {
                tracker.lastAppLaunchedTime = SdkUtils.getLongPreference(0L, ctx, "app_launched_time")
            }
            try {
                val now = System.currentTimeMillis()
                val utmUri = AttributionTracker.appendUtmParameters(url)
                // data_collector is parsed again each time it is needed, three times in this
                // block. A missing preference falls back to a default DataCollectorConfig.
                val collectorJson = SdkUtils.getStringPreference(ctx, "data_collector", null)
                val redirectedUri = AttributionTracker.appendAsiParameter(
                    utmUri,
                    (if (collectorJson != null) DataCollectorParser.parse(collectorJson) else DataCollectorConfig()).asiField
                )
                val logWriter = Logger.logWriter
                val logCollectorJson = SdkUtils.getStringPreference(ctx, "data_collector", null)
                logWriter.debug(
                    "handle deep link: %s -> %s, %s",
                    url, redirectedUri,
                    (if (logCollectorJson != null) DataCollectorParser.parse(logCollectorJson) else DataCollectorConfig()).asiField
                )
                val json = JSONObject()
                json.put("url", url.toString())
                json.put("last_app_launched_time", tracker.lastAppLaunchedTime)
                json.put("timestamp", now)
                val trackParams = DeepLinkParams.DEEP_LINK_TRACK_PARAMS
                // Reads entries 0 to 9 of DEEP_LINK_TRACK_PARAMS. Repeated parameters are joined
                // with commas, so a=1&a=2 becomes 1,2.
                for (i in 0 until 10) {
                    val k = trackParams[i]
                    val values = redirectedUri.getQueryParameters(k)
                    if (values != null && !values.isEmpty()) {
                        json.put(k, values.joinToString(","))
                    }
                }
                // Goes straight to SdkCore's eventTracker, so this event does not pass through
                // sendEvent or storeEvent.
                SdkCore.holder.get().eventTracker.track("aiq_deep_link_redirected", json)
                // A record is added only while the collector's deepLinkAttributionWindow is
                // positive. Holding the tracker's lock keeps the re-read and the add together.
                synchronized(tracker) {
                    val currentCollectorJson = SdkUtils.getStringPreference(ctx, "data_collector", null)
                    if ((if (currentCollectorJson != null) DataCollectorParser.parse(currentCollectorJson) else DataCollectorConfig()).deepLinkAttributionWindow > 0L) {
                        tracker.addRecord(ctx, redirectedUri, now)
                    }
                }
            } catch (t: Throwable) {
                Logger.logWriter.logFailure(t, "handle deep link failed: %s", url)
            }
        } else {
            Logger.logWriter.debug("handle deep link but invalid: %s, %s", ctx, url)
        }
    }

    /** Stops showing in-app messages at once and sends what is queued. */
    fun stopSession() {
        displayImmediately = false
        flush()
    }

    /**
     * Hands non-null details to the batcher; a forced call also flushes.
     */
    fun syncUserDetails(force: Boolean, details: JSONObject?, callback: Any?) {
        if (details != null) eventQueue.addUserDetails(details)
        if (force) flush()
    }

    /**
     * Opens both database singletons for writing under class-level locks and builds the batcher.
     * It then deletes every file in the qgsdkres directory under filesDir, creates the po and pho
     * notification channels when they are missing and installs CrashReporter as the default
     * uncaught exception handler.
     */
    init {
        eventStore = synchronized(EventDatabase::class.java) {
            EventDatabase.Companion.getInstance(context)
        }
        val store = eventStore
        store.database = store.helper.writableDatabase
        dataStore = synchronized(DbAdapter::class.java) {
            DbAdapter.Companion.getInstance(context)
        }
        val adapter = dataStore
        adapter.database = adapter.helper.writableDatabase
        // restClient is initialized in its declaration above this block, so it is already set when
        // the batcher receives it.
        eventQueue = EventBatcher(context, restClient, dataStore)
        val dirPath = context.filesDir.path + File.separator + "qgsdkres"
        val filesDir = File(dirPath)
        // list returns null when the directory does not exist, which skips the loop; a failed
        // deletion is only logged.
        val fileNames = filesDir.list()
        if (fileNames != null) {
            for (n in fileNames) {
                val file = File(filesDir.absolutePath + File.separator + n)
                try {
                    if (file.delete()) {
                        Logger.logWriter.debug("clear sound cache: %s", n)
                    } else {
                        Logger.logWriter.debug("clear sound cache failed: %s", n)
                    }
                } catch (t: Throwable) {
                    Logger.logWriter.logFailure(t, "clear sound cache failed: %s", n)
                }
            }
        }
        val helper = NotificationManagerHelper.Companion.getInstance(context)
        // Ids with the AIQUA_ prefix are filtered out of the set, so the checks below look only at
        // other ids.
        val existingChannelIds = helper.manager.notificationChannels
            .map { it.id }
            .filter { !it.startsWith("AIQUA_") }
            .toHashSet()
        val manager = helper.manager
        if (!existingChannelIds.contains("po")) {
            // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT; the heads-up channel below
            // uses 4, IMPORTANCE_HIGH.
            val ch = NotificationChannel("po", "Your Personalized Offers", 3)
            manager.createNotificationChannel(ch)
        }
        if (!existingChannelIds.contains("pho")) {
            val ch = NotificationChannel("pho", "Your Personalized Heads Up Offers", 4)
            manager.createNotificationChannel(ch)
        }
        // Replaces any default handler installed earlier, for the whole process.
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter(context))
    }

    companion object {
        @JvmField
        var instance: SdkCoordinator? = null

        @JvmField
        var configHolder: ConfigHolder? = null

        @JvmField
        var notificationClicked = false

        @JvmField
        var appId: String? = null

        @JvmField
        var senderId: String? = null

        /**
         * Creates the recommendation client when recommendation_endpoint is stored, and userId
         * must then be non-null. It also initializes PersonalizationManager and ComponentSetup,
         * then registers the coordinator's listener with ActivityTracker.
         */
        @JvmStatic
        fun initRecommendation(
            qg: SdkCoordinator,
            apiKey: String?,
            userId: Long?,
        ) {
            val context = qg.contextRef.get() ?: return
            val endpoint = SdkUtils.getStringPreference(
                getPreferences(context).source as Context,
                "recommendation_endpoint",
                null
            )
            if (SdkUtils.isNonEmpty(endpoint)) {
                qg.recommendation = RecommendationClient(
                    endpoint, apiKey, userId!!, qg.restClient
                )
            } else {
                Logger.logWriter.warn("recommendation url is invalid")
            }
            try {
                PersonalizationManager.init(context.applicationContext)
            } catch (e: Exception) {
                Logger.logWriter.logException(e, "Exception in initializing sdk")
            }
            ComponentSetup.setup(context)
            val tracker = ActivityTracker.Companion.getInstance()
            // The contains check keeps the listener from being added twice. A session starts only
            // on the call that adds the listener, and only while the app is in the foreground.
            val l = qg.listener
            if (!tracker.listeners.contains(l)) {
                tracker.addListener(l)
                if (tracker.state.get() === AppState.FOREGROUND) {
                    Logger.logWriter.debug("initialize and start session")
                    qg.startSession()
                }
            }
        }

        /**
         * Starts activity tracking in BACKGROUND state and stores the SDK sub type and version,
         * then saves appId and senderId in both companion fields and preferences. It creates the
         * shared coordinator or re-posts its listener, prunes old events, seeds default
         * attribution windows and runs an explicit initialize. A null senderId is replaced by a
         * placeholder string.
         */
        @JvmStatic
        fun initializeSdk(
            application: Application,
            appId: String?,
            senderId: String?,
            subType: String,
            subVersion: String,
        ) {
            val senderId = senderId ?: "YOUR_SENDER_ID"
            val trackerCompanion = ActivityTracker.Companion
            trackerCompanion.initialize(application, AppState.BACKGROUND)
            // initInAppManager acts only on an existing instance, so on the very first call it
            // just logs; fetchUserDetails calls it again later.
            initInAppManager(application)
            SdkUtils.setStringPreference(
                getPreferences(application).source as Context,
                "aiq_sdk_sub_type",
                subType
            )
            SdkUtils.setStringPreference(
                getPreferences(application).source as Context,
                "aiq_sdk_sub_version",
                subVersion
            )
            val appContext = application.applicationContext
            SdkCoordinator.appId = appId
            SdkCoordinator.senderId = senderId
            SdkUtils.setStringPreference(appContext, "appId", appId)
            SdkUtils.setStringPreference(appContext, "senderId", senderId)
            SdkUtils.setBooleanPreference(appContext, "pushNotificationStorageEnabled", false)
            AppFlushHelper.setup(appContext)
            if (instance == null) {
                Logger.logWriter.debug("Inside initializeSdk : qg object is null creating new object")
                instance = SdkCoordinator(appContext)
            } else {
                Logger.logWriter.debug("Inside initializeSdk : qg object is not null")
                val tracker = trackerCompanion.getInstance()
                val l = instance!!.listener
                ThreadUtils.post(ListenerTask(tracker, l, 1))
            }
            val q = instance!!.eventStore
            // drop stored events older than one day
            q.delete("timestamp < ?", arrayOf((System.currentTimeMillis() - 86400000).toString()))
            // -1 marks a window that was never set; an existing value is left unchanged.
            if (SdkUtils.getLongPreference(-1L, appContext, "attributionWindow") == -1L) {
                instance!!.setAttributionWindow(3600L)
            }
            if (SdkUtils.getLongPreference(-1L, appContext, "clickAttributionWindow") == -1L) {
                instance!!.setClickAttributionWindow(86400L)
            }
            // An explicit initialize ignores the 12-hour limit and may force a remote config
            // refresh.
            instance!!.initialize(false)
        }

        /**
         * Sends recommendation_clicked only when all four ids are non-empty, with notification
         * attribution turned off. instance is force-unwrapped, so a coordinator must already
         * exist.
         */
        @JvmStatic
        fun logRecommendationClicked(
            scenarioId: String?,
            modelId: String?,
            productId: String?,
            recommendationId: String?,
        ) {
            if (SdkUtils.isNonEmpty(scenarioId) && SdkUtils.isNonEmpty(modelId) &&
                SdkUtils.isNonEmpty(productId) && SdkUtils.isNonEmpty(recommendationId)
            ) {
                try {
                    val payload = JSONObject()
                    payload.put("scenario_id", scenarioId)
                        .put("model_id", modelId)
                        .put("product_id", productId)
                        .put("recommendation_id", recommendationId)
                    instance!!.sendEvent("recommendation_clicked", payload, null, null, false)
                } catch (e: JSONException) {
                    Logger.logWriter.logFailure(e, "Error Logging Recommendation Clicked")
                }
                return
            }
            Logger.logWriter.debug("Recommendation Clicked: invalid parameters")
        }

        /**
         * Creates the InAppManager at most once per coordinator; before a coordinator exists it
         * only logs a warning.
         */
        @JvmStatic
        fun initInAppManager(application: Application) {
            val loader = instance
            if (loader == null) {
                Logger.logWriter.warn("initialize InAppManager but coordinator not initialized")
                return
            }
            if (loader.inAppManager == null) {
                loader.inAppManager = InAppManager(application)
            }
        }

        /**
         * Creates the coordinator from the application context on first use and runs an implicit
         * initialize, which respects the 12-hour limit. Later calls return the same object without
         * initializing again.
         */
        @JvmStatic
        fun getInstance(context: Context): SdkCoordinator {
            val appContext = context.applicationContext
            if (instance == null) {
                instance = SdkCoordinator(appContext)
                instance!!.initialize(true)
            }
            return instance!!
        }

        /**
         * Synchronized so concurrent first calls share one ConfigHolder; the context of the first
         * caller is the one kept.
         */
        @JvmStatic
        @Synchronized
        fun getPreferences(context: Context): ConfigHolder {
            if (configHolder == null) {
                configHolder = ConfigHolder(context)
            }
            return configHolder!!
        }

        /** Reports a failed user-details request as a `qg_exception` event. */
        @JvmStatic
        fun trackFailure(coordinator: SdkCoordinator, appId: String, userId: Long?) {
            coordinator.trackException(JSONObject().put("appId", appId).put("userId", userId))
        }

        /**
         * Does nothing when no coordinator has been created.
         */
        fun flush() {
            instance?.flush()
        }
    }
}
