/*
 * Turns incoming push bundles into stored, deduplicated and displayed notifications, and turns
 * taps on those notifications into tracked events and launched activities. processMessage parses
 * the JSON in the "message" extra and handles it by type: a user-details request, a logging
 * switch, or a notification that is stored, checked for repeats, receipted, gated by blackout,
 * expiry, channel and network, and then shown. processNotifyIntent and handleDeepLinkIntent read
 * click, browse and dismiss intents; some of these cancel the notification, and the next/prev path
 * and displayDripPush queue new work through enqueueWork. State is shared through the companion's
 * threadRunning flag and cachedNotificationList, and through the preferences "dpm",
 * "notificationStringArray", "notificationTupleArray" and "notificationList". A drip payload is
 * saved to "dpm" by processMessage and later read, cleared and queued again by displayDripPush, so
 * the first must run before the second.
 */
package com.minevel.aiqua.sdk

import work.JobQueue

import core.AnimationFrame
import app.compat.util.AnimationTask
import app.compat.util.AppUtils
import app.compat.util.DeepLinkParams
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.compat.util.UiRunnable

import app.permissions.PermissionChecker

import image.cache.AssetManager

import device.DeviceInfoProvider

import channels.NotificationManagerHelper

import logging.SdkLogger as LogWriter
import logging.SdkLogger as Logger

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NotificationJobIntentService : JobQueue() {

    /**
     * Must be assigned before any instance method runs; reading a lateinit property that is still
     * unset throws. processMessage, the display methods, markDisplayed, sendReceipt, the
     * notificationList getter and the next/prev branch of processNotifyIntent all use it.
     */
    lateinit var appContext: Context

    @Throws(Exception::class)
    fun processMessage(bundle: Bundle?) {
        if (bundle == null) {
            return
        }

        val message = bundle.getString("message")
        // When no source was put in the bundle it defaults to "aiq_source_fcm". Only sendReceipt
        // reads it, and only to decide whether to add the extra push-booster event.
        val source = bundle.getString("aiq_push_source_key", "aiq_source_fcm")

        LogWriter.logger.debug("Message processing started")

        val jsonObject = JSONObject(message)
        val drip = jsonObject.optJSONObject("qgDripPush")
        // Only a drip object whose type is "basic", in any letter case, is kept. When the type is
        // missing, optString gives "", which never matches.
        if (drip != null && "basic".equals(drip.optString("type", ""), ignoreCase = true)) {
            drip.optString("imageUrl", "").let { url ->
                if (url.isNotEmpty()) {
                    // Each non-empty image URL is handed to AssetManager.preload now, before the
                    // drip notification is ever shown.
                    AssetManager.preload(appContext, url)
                }
            }
            drip.optString("bigImageUrl", "").let { url ->
                if (url.isNotEmpty()) {
                    AssetManager.preload(appContext, url)
                }
            }
            val dripPushMessage = drip.toString()
            // Kept in preferences until displayDripPush reads it
            SdkUtils.setStringPreference(appContext, "dpm", dripPushMessage)
            // displayDripPush queues the saved drip payload again only while this flag is true and
            // "dpm" is not empty.
            SdkCoordinator.notificationClicked = true
        }
        val type = jsonObject.optString("type")
        // An unsupported type still sends its receipt, but the early return skips storage, the
        // duplicate-tuple check and display. It also skips the final "completed" log.
        if (SdkUtils.isOneOf(type, *DeepLinkParams.unsupportedPushTypes)) {
            // Do not process the push type if it's not supported
            LogWriter.logger.info("This push type ($type) is not supported.")
            // Send push receipt, if needed
            val now = System.currentTimeMillis()
            val blackoutStatus = SdkUtils.getBlackoutStatus(jsonObject, now)
            val expirationStatus = SdkUtils.getExpirationStatus(jsonObject, now)
            sendReceipt(jsonObject, source, now, blackoutStatus, expirationStatus)
            return
        }

        // Store the current notification in the notificationStringArray preference
        val storageEnabled: Boolean = SdkUtils.getBooleanPreference(appContext, "pushNotificationStorageEnabled", false)
        // A notification is stored only when all of these hold: its type is in the list, firstRun
        // is true (true when the key is missing), and it either has a non-null expiry or storage
        // is switched on. For example, a "banner" with an expiry is stored, while a "banner"
        // without one is stored only when storage is enabled.
        if (SdkUtils.isOneOf(type, "basic", "banner", "carousel", "slider", "animation", "copyText", "fetchEmail", "fetchPhone") && jsonObject.optBoolean(
                "firstRun", true
            ) && (!jsonObject.isNull("expiry") || storageEnabled)
        ) {
            val ctx = appContext
            val responseNotification = jsonObject
            // At first this points at the live payload. It is replaced by a clone only when system
            // keys must be removed, so the jsonObject used later for display keeps its full
            // qgPayload.
            var responseNotificationForStorage = responseNotification
            try {
                val qgPayloadJson = responseNotification.optJSONObject("qgPayload")
                if (qgPayloadJson != null) {
                    var canRemove = false
                    for (key in DeepLinkParams.systemPayloadKeys) {
                        if (qgPayloadJson.has(key)) {
                            canRemove = true
                            break
                        }
                    }
                    if (canRemove) {
                        // Copying through a string round trip gives independent objects, so
                        // removing keys from the clone leaves the original payload unchanged.
                        responseNotificationForStorage = JSONObject(responseNotification.toString())
                        val clonedQgPayloadJson = JSONObject(qgPayloadJson.toString())
                        for (key in DeepLinkParams.systemPayloadKeys) {
                            clonedQgPayloadJson.remove(key)
                        }
                        responseNotificationForStorage.put("qgPayload", clonedQgPayloadJson)
                    }
                }
            } catch (t: Throwable) {
                LogWriter.logger.error(t, "failed to remove system key-value pairs")
            }
            try {
                val date = Date()
                val currentTimestamp = synchronized(AppUtils::class.java) {
                    // The timestamp is formatted in the default time zone with no zone suffix.
                    // Locale.ROOT keeps the digits and the format the same on every device.
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(date)
                }
                responseNotificationForStorage.put("qgTimestamp", currentTimestamp)
            } catch (t: Throwable) {
                LogWriter.logger.error(t, "failed to put qgTimestamp")
            }
            val storedNotificationsJson = SdkUtils.getStringPreference(ctx, "notificationStringArray", "[]")
            // The cap defaults to 20 when the preference is absent.
            val maxNotifications = SdkUtils.getLongPreference(20L, ctx, "maxNumStoredNotifications")
            var notifications: JSONArray? = null
            var tempNotificationJsonArray: JSONArray? = null
            try {
                notifications = JSONArray(storedNotificationsJson)
                // At or over the cap, the new entry is appended and only the last maxNotifications
                // entries are kept; expired entries are not filtered on this path. Example: max 20
                // and 20 stored gives 21 after the put, startLength 1, and indices 1..20 copied to
                // 0..19, which drops the oldest. With max 0 the loop is empty and the result is an
                // empty array.
                if (notifications.length() >= maxNotifications) {
                    val tempNotificationArr = JSONArray()
                    notifications.put(responseNotificationForStorage)
                    val startLength = notifications.length() - maxNotifications.toInt()
                    for (i in startLength until notifications.length()) {
                        tempNotificationArr.put(i - startLength, notifications.opt(i))
                    }
                    tempNotificationJsonArray = JSONArray(tempNotificationArr.toString())
                } else {
                    // Below the cap, existing entries are filtered. An entry stays when storage is
                    // enabled or when its expiry, in seconds, is later than now; without storage,
                    // an entry with no expiry reads as 0 and is dropped. The new entry is appended
                    // after filtering, so it is never checked against its own expiry.
                    val latestTime = SdkUtils.currentTimeSeconds()
                    val filteredNotifications = JSONArray()
                    var i = 0
                    val len = notifications.length()
                    while (i < len) {
                        try {
                            val isStorageEnabled: Boolean = SdkUtils.getBooleanPreference(ctx, "pushNotificationStorageEnabled", false)
                            val notification = notifications.getJSONObject(i)
                            if (isStorageEnabled || notification.optLong("expiry", 0L) > latestTime) {
                                filteredNotifications.put(notification)
                            }
                        } catch (e: JSONException) {
                            LogWriter.logger.error(
                                e, "Error in loading notificationStorageJson in to array"
                            )
                        }
                        i++
                    }
                    tempNotificationJsonArray = filteredNotifications
                    filteredNotifications.put(responseNotificationForStorage)
                }
            } catch (t: Throwable) {
                LogWriter.logger.error(t, "Error in loading notificationStorageJson in to array")
                // If parsing the stored string failed, notifications is also null, nothing is
                // written, and the saved array stays as it was.
                if (tempNotificationJsonArray == null) {
                    // Fall back to the array as it was read from preferences
                    tempNotificationJsonArray = notifications
                }
            }
            notifications = tempNotificationJsonArray
            if (notifications != null) {
                SdkUtils.setStringPreference(ctx, "notificationStringArray", notifications.toString())
            }
            LogWriter.logger.debug("Stored Notifications")
            if (notifications != null) {
                LogWriter.logger.debug("Number of stored notifications: %d", notifications.length())
                LogWriter.logger.debug("Notifications: %s", notifications)
            }
            LogWriter.logger.debug("Current time: %d", SdkUtils.currentTimeSeconds())
        }
        /**
         * Handle the message according to its type and display the notification.
         */
        run messageHandling@{
            // All type checks ignore case. This type only gathers user details and, when possible,
            // a location, then adds them to the event queue; it sends no receipt and shows
            // nothing.
            if (type.equals("get_user_details", ignoreCase = true)) {
                val pushReceivedParams = SdkUtils.getUserDetails(appContext)
                val isLocationPresent = jsonObject.optBoolean("location", false)
                val isLocationAllowed = SdkCoordinator.getInstance(appContext).inAppConfig.locationEnabled

                try {
                    // The location is requested only when both the payload asks for it and the
                    // in-app config allows it. A null result leaves "locn" out.
                    val latlng = DeviceInfoProvider.getLocation(
                        PermissionChecker(appContext, 20),
                        isLocationPresent && isLocationAllowed
                    )
                    if (latlng != null)
                        pushReceivedParams.put("locn", latlng)
                } catch (e: JSONException) {
                    LogWriter.logger.error(e, "exception in fetching location details")
                }
                SdkCoordinator.getInstance(appContext).eventQueue.addUserDetails(pushReceivedParams)
            } else if (type.equals("settings", ignoreCase = true) && jsonObject.optBoolean("eld", false)) {
                val logger = LogWriter.logger
                logger.setLevel(Logger.localDebugLevel(applicationContext))
                logger.debug("enable local debug from push")
            } else {
                // The shared animation flag is cleared each time a message enters the display
                // path.
                threadRunning = false
                if (jsonObject.optBoolean("firstRun", true)) {
                    appContext.apply {
                        // A payload without notificationId makes getLong throw here, outside any
                        // try, and that ends processMessage with the exception.
                        val notificationId = jsonObject.getLong("notificationId")
                        val revisionNumber = jsonObject.optLong("rno", 0L)
                        // A first-run message counts as already presented when the tuple list
                        // holds the same notificationId and rno. In that case the block returns
                        // before the receipt and before display. A tuple list that cannot be read
                        // counts as not presented.
                        var isPresented = false
                        try {
                            val tupleStringArray = JSONArray(
                                SdkUtils.getStringPreference(this, "notificationTupleArray", "[]")
                            )
                            for (j in 0 until tupleStringArray.length()) {
                                val notificationTuple = tupleStringArray.getJSONObject(j)
                                if (notificationId == notificationTuple.getLong("notificationId") && revisionNumber == notificationTuple.getLong(
                                        "rno")
                                ) {
                                    isPresented = true
                                    break
                                }
                            }
                        } catch (e: Exception) {
                            LogWriter.logger.error(e, "Error in loading notificationTuple in to array")
                        }
                        if (isPresented) {
                            LogWriter.logger.debug("process first run notification and is presenting")
                            return@messageHandling
                        }

                        //handling the firstRun attribute
                        //retrieving notificationTupleJsonArray from SharedPreferences
                        val notificationTupleJsonString = SdkUtils.getStringPreference(
                            this, "notificationTupleArray", "[]"
                        )
                        var notificationTupleArr: JSONArray? = null
                        try {
                            val tupleData = JSONObject() //notification Data

                            //adding notificationId and rno in tupleData
                            tupleData.put("notificationId", notificationId)
                            tupleData.put("rno", revisionNumber)

                            notificationTupleArr = JSONArray(notificationTupleJsonString)
                            // At most 10 tuples are kept. Example: 10 stored gives 11 after the
                            // put, startLength 1, and indices 1..10 are kept. The tuple is
                            // recorded before the receipt and the display checks, so a
                            // notification that is blocked or never shown still marks later
                            // repeats as presented.
                            if (notificationTupleArr.length() < 10) {
                                notificationTupleArr.put(tupleData)
                            } else {
                                val tempNotificationArr = JSONArray()
                                notificationTupleArr.put(tupleData)
                                val startLength =
                                    notificationTupleArr.length() - 10
                                for (i in startLength until notificationTupleArr.length()) {
                                    tempNotificationArr.put(i - startLength, notificationTupleArr.opt(i))
                                }
                                notificationTupleArr = JSONArray(tempNotificationArr.toString())
                            }
                        } catch (e: JSONException) {
                            LogWriter.logger.error(e, "Error in loading notification tuple string in to array")
                        }
                        // If the saved tuple string failed to parse, the array stays null and the
                        // preference is left unchanged.
                        if (notificationTupleArr != null) {
                            SdkUtils.setStringPreference(this, "notificationTupleArray", notificationTupleArr.toString())
                        }
                        if (notificationTupleArr != null) {
                            LogWriter.logger.debug("Number of stored notification tuples: %d", notificationTupleArr.length())
                        }
                    }
                }

                // Every message that reaches this point gets its receipt before blackout or expiry
                // decide whether it is shown.
                val now = System.currentTimeMillis()
                val blackoutStatus = SdkUtils.getBlackoutStatus(jsonObject, now)
                val expirationStatus = SdkUtils.getExpirationStatus(jsonObject, now)
                sendReceipt(jsonObject, source, now, blackoutStatus, expirationStatus)

                // A status of 3 from either check is the same value sendReceipt reports as
                // in_blackout_window or expired. In that case a blocked event replaces display.
                if (blackoutStatus == 3 || expirationStatus == 3) {
                    //If there is no need to display the notification, just track the push notification blocked event
                    val blockedNotificationId = jsonObject.getLong("notificationId")
                    val eventParams = JSONObject()
                    eventParams.put("notificationId", blockedNotificationId)
                    SdkCoordinator.getInstance(appContext).trackEvent("aiq_notification_blocked", eventParams)
                } else {
                    val isHeadUpNotification = jsonObject.optBoolean("headsUp", false)

                    var channelId: String? = jsonObject.optString("channelId", "")
                    // "tm" and "oau" pass through unchanged, and "po" becomes "pho" when headsUp
                    // is true. Any other value, including a missing one, becomes null, which skips
                    // the channel check. The mapped id is used only for this check, so jsonObject
                    // keeps its original channelId.
                    channelId = if ("tm" == channelId || "oau" == channelId) {
                        channelId
                    } else if ("po" == channelId) {
                        if (isHeadUpNotification) "pho" else "po"
                    } else {
                        null
                    }

                    // If this channel is missing, do not display the notification
                    if (channelId != null && !NotificationManagerHelper.get(appContext).channels().containsKey(channelId)) {
                        return@messageHandling
                    }

                    val requiredNetworkType = jsonObject.optString("networkType")
                    val currentNetworkType = DeviceInfoProvider.getNetworkType(appContext)
                    // The list position ranks network types. A device whose index is lower than
                    // the required one is incompatible. Example: required "4g" is index 3 and
                    // current "3g" is index 2, so 2 < 3 and the device is incompatible. A missing
                    // networkType reads as "" and gives index -1, so every current type passes.
                    val networkTypeList = listOf(null, "2g", "3g", "4g", "wifi", "unknown")

                    var isCompatibleNetwork = true
                    if (currentNetworkType != null && requiredNetworkType != null) {
                        if (networkTypeList.indexOf(currentNetworkType.lowercase(Locale.getDefault())) < networkTypeList.indexOf(
                                requiredNetworkType.lowercase(
                                    Locale.getDefault()
                                )
                            )
                        ) {
                            isCompatibleNetwork = false
                        }
                    }

                    // The flag is stored on the same payload that the display methods later bind.
                    jsonObject.put("isCompatibleNetworkType", isCompatibleNetwork )

                    // When the network is incompatible, an exception report is sent. Display stops
                    // unless showTextOnly is true, in which case it goes on with the flag set to
                    // false.
                    if (!isCompatibleNetwork) {
                        SdkCoordinator.getInstance(appContext).trackException(
                                SdkUtils.buildErrorDetails(appContext, Exception("Incompatible network type"))
                            )
                        LogWriter.logger.debug("Incompatible network type")
                        if (!jsonObject.optBoolean("showTextOnly", false)) {
                            return@messageHandling
                        }
                    }

                    try {
                        val jsonPushType = jsonObject.optString("type")
                        // The animation task starts only while no other has set threadRunning, and
                        // it sets the flag before it executes. cancelNotification, displayDripPush
                        // and this branch's entry clear the flag again.
                        if (jsonPushType.equals("animation", ignoreCase = true)) {
                            val animationType = jsonObject.optString("type")
                            if (!threadRunning) {
                                val asyncTask = AnimationTask(appContext, animationType)
                                threadRunning = true
                                asyncTask.execute(jsonObject)
                            } else {
                                LogWriter.logger.debug("thread is already running")
                            }
                        } else if (jsonPushType.equals(
                                "slider", ignoreCase = true
                            ) || jsonPushType.equals("carousel", ignoreCase = true)
                        ) {
                            // Slider and carousel payloads go to displayMultiImage. Every other
                            // type, including unknown ones, is shown as basic.
                            displayMultiImage(jsonObject)
                        } else if ("basic".equals(jsonPushType, ignoreCase = true)) {
                            displayBasic(jsonObject)
                        } else {
                            displayBasic(jsonObject)
                        }
                        // This runs after any display call that returns normally, including the
                        // animation case where the task was skipped because one was already
                        // running.
                        markDisplayed(jsonObject)
                    } catch (e : Exception) {
                        // The fallback builds a minimal basic notification from title, message,
                        // id, qgPayload and channelId. If title or message is missing, getString
                        // throws, and that is only logged.
                        try {
                            val title2 = jsonObject.getString("title")
                            val body = jsonObject.getString("message")
                            val notificationId = jsonObject.getLong("notificationId")
                            val qgPayload = jsonObject.optJSONObject("qgPayload")
                            val notifyObject = JSONObject()
                            notifyObject.put("source", "QG")
                            notifyObject.put("notificationId", notificationId)
                            notifyObject.put("title", title2)
                            notifyObject.put("message", body)
                            notifyObject.put("qgPayload", qgPayload)
                            //Fall back to a basic notification

                            notifyObject.put("type", "basic")
                            if (jsonObject.has("channelId")) {
                                notifyObject.put("channelId", jsonObject.getString("channelId"))
                            }
                            displayBasic(notifyObject)
                            markDisplayed(jsonObject)
                        } catch (e: Exception) {
                            LogWriter.logger.error(e, "Exception is displaying basic notification on qg_exception")
                        }
                        // The original failure is rethrown wrapped whether or not the fallback
                        // notification was shown, so the caller always sees the error.
                        throw Exception(e)
                    }
                }
            }
        }
        // The early returns for a null bundle and for an unsupported type skip this log, but
        // returns from the labelled block still reach it.
        LogWriter.logger.debug("Message processing completed")
    }

    /**
     * The host of the deepLink extra picks the action. "click", "next" and "prev" must match
     * exactly, while "change" and "dismiss" ignore case; any other host does nothing. Every
     * failure inside the try is logged as a warning and not rethrown.
     */
    fun processNotifyIntent(ctx: Context, intent: Intent) {
        val uri = Uri.parse(intent.getStringExtra("deepLink"))
        val host = uri.host
        val aiq = JSONObject()
        try {
            val notificationId = intent.getLongExtra("notificationId", 0L)
            //adding the notification id
            aiq.put("notificationId", notificationId)
            LogWriter.logger.debug("deepLink: %s", uri)
            if ("click".equals(host)) {
                SdkUtils.setLastClickNotification(ctx, notificationId)

                val isHeader = uri.getBooleanQueryParameter("head", false)
                val position = uri.getQueryParameter("pos") ?: "0"
                // A "pos" that is not numeric throws NumberFormatException. The outer catch then
                // logs it, so no click is tracked and no deep link opens.
                val index = position.toInt()
                aiq.put("actionId", index)
                // displayMultiImage always builds item links with head=true, so clicks on those
                // items report actionId 100.
                if (isHeader) {
                    //A header click uses this action id instead of the position
                    aiq.put("actionId", 100)
                }
                val qgTag = uri.getQueryParameter("qgTag")
                aiq.put("qgTag", qgTag)
                var deepLink: String? = uri.getQueryParameter("deepLink")
                // displayMultiImage writes "home" when the payload had no deep link, so those
                // clicks open the launch activity.
                if ("home".equals(deepLink)) {
                    // A null deep link opens the app's launch activity
                    deepLink = null
                }
                SdkCoordinator.getInstance(ctx).trackEvent("notification_clicked", aiq)
                var qgPayload: Bundle? = null
                if (intent.hasExtra("qgPayload")) {
                    qgPayload = intent.getBundleExtra("qgPayload")
                }
                // The carousel event is sent in addition to notification_clicked, using the image,
                // title and message query parameters.
                if ("carousel" == uri.getQueryParameter("type")) {
                    //Carousel was clicked.
                    logCarouselClicked(
                        ctx, notificationId, uri.getQueryParameter("image"), deepLink,
                        uri.getQueryParameter("title"), uri.getQueryParameter("message"), qgPayload
                    )
                }
                displayDeepLink(ctx, deepLink, qgPayload)

                LogWriter.logger.debug("%s - %s", "deepLink", deepLink)

                if ("true" == uri.getQueryParameter("closeNotificationOnItemClick")) {
                    // When the intent has no id, the fixed value 281739 is used, the same id the
                    // dismiss branch and handleDeepLinkIntent use by default.
                    val notificationId2 = intent.getIntExtra("androidNotificationId", 281739)
                    cancelNotification(ctx, notificationId2)
                }
            } else if ("next" == host || "prev" == host) {
                // next and prev differ only in the pos carried by the URI; both queue a
                // "displayCorrespondingFrame" job. This branch uses appContext, not ctx, so
                // appContext must be set.
                SdkCoordinator.getInstance(ctx).trackEvent("notification_browsed", aiq)
                val pos = uri.getQueryParameter("pos")
                val position = (pos ?: "0").toInt() // Default is 0
                val notifyIntent = Intent(
                        appContext,
                        NotificationJobIntentService::class.java,
                    )
                notifyIntent.action = "displayCorrespondingFrame"
                notifyIntent.putExtra("pos", position)
                enqueueWork(appContext, notifyIntent)
                LogWriter.logger.debug("%s - %s", "deepLink", uri)
            } else if ("change".equals(host, ignoreCase = true)) {
                //NOT SUPPORTED RIGHT NOW
                LogWriter.logger.info("Landing option \"change\" is not supported")
            } else if ("dismiss".equals(host, ignoreCase = true)) {
                // The actionId extra defaults to 100 when it is missing.
                val actionId = intent.getIntExtra("actionId", 100)
                //adding the action id
                aiq.put("actionId", actionId)
                SdkCoordinator.getInstance(ctx).trackEvent("qg_notification_dismissed", aiq)

                // This always cancels the fixed id 281739, whatever androidNotificationId the
                // intent carries.
                cancelNotification(ctx, 281739)

                val channelId = intent.getStringExtra("androidNotificationChannelId")
                NotificationManagerHelper.get(ctx).cancelChannel(channelId)

                LogWriter.logger.debug("Dismiss button pressed - Notification has been cleared")
            }
        } catch (t: Throwable) {
            LogWriter.logger.warning(t, "process notify failed: %s", intent)
        }
    }

    @Throws(Exception::class)
    fun displayBasic(jsonObject: JSONObject) {
        val singleImgBuilder = AnimationFrame(appContext, jsonObject.optString("type"))
        singleImgBuilder.bind(jsonObject)
        singleImgBuilder.show()
    }

    /**
     * A null bundle does nothing. "dpm" is read and cleared on every call, so a saved drip payload
     * is used at most once, and it is dropped when notificationClicked is false.
     */
    fun displayDripPush(context: Context, intent: Bundle?) {
        if (intent != null) {
            val notificationId = intent.getInt("androidNotificationId", 0)
            threadRunning = false
            // Cancel notification
            cancelNotification(context, notificationId)
            LogWriter.logger.debug("inside displayDripPushIfAny")
            var dripPushMessage = SdkUtils.getStringPreference(appContext, "dpm", "")
            SdkUtils.setStringPreference(appContext, "dpm", "")
            if (dripPushMessage.isNotEmpty() && SdkCoordinator.notificationClicked) {
                val dripPushBundle = Bundle()
                try {
                    val dripPushJson = JSONObject(dripPushMessage)
                    // sendReceipt is set to false so that the queued message sends no
                    // notification_received event when processMessage handles it again.
                    dripPushJson.put("sendReceipt", false)
                    SdkUtils.saveNotificationTime(dripPushJson.getLong("notificationId"), appContext, "dp")
                    dripPushMessage = dripPushJson.toString()
                } catch (e: JSONException) {
                    // If the saved string is not valid JSON, it is still queued unchanged after
                    // this log.
                    LogWriter.logger.error(e, "Display drip push exception")
                }

                // The "message" key matches the one processMessage reads from the bundle.
                dripPushBundle.putString("message", dripPushMessage)
                val dripPushIntent = Intent(
                    appContext,
                    NotificationJobIntentService::class.java
                )
                dripPushIntent.action = "QG"
                dripPushIntent.putExtras(dripPushBundle)
                enqueueWork(appContext, dripPushIntent)
                // Track drip notification displayed event
                SdkCoordinator.getInstance(appContext).trackSimpleEvent("drip_notification_shown")
            }
            // Cancel notification channel
            val channelId = intent.getString("androidNotificationChannelId")
            NotificationManagerHelper.get(context).cancelChannel(channelId)
        }
    }

    /**
     * The list is loaded lazily from preferences into the shared companion cache. Once the cache
     * is set, preferences are not read again until displayMultiImage replaces both. It returns
     * null when neither exists and throws on a saved string that is not valid JSON.
     */
    val notificationList: JSONArray?
        @Throws(JSONException::class)
        get() {
            if (cachedNotificationList == null) {
                val nlMessage = SdkUtils.getPreferences(appContext).getString("notificationList", null)
                if (nlMessage != null) {
                    cachedNotificationList = JSONArray(nlMessage)
                }
            }
            return cachedNotificationList
        }

    @Throws(Exception::class)
    fun displayMultiImage(jsonObject: JSONObject) {
        val notificationList = JSONArray()
        val mInnerType = jsonObject.optString("type")
        val tempNotification = jsonObject.optJSONArray(mInnerType)
        val fivePack =
            if ("slider".equals(mInnerType, ignoreCase = true)) 1 else 3
        val closeNotificationOnItemClick =
            jsonObject.optBoolean("closeNotificationOnItemClick")

        var i = 0
        // A payload without the array makes the !! throw, and processMessage's catch turns that
        // into the basic fallback.
        while (i < tempNotification!!.length()) {
            // Each entry is a fresh string copy. The item objects placed into its window, however,
            // are the same objects as in tempNotification, shared across all entries.
            val newObj2 = JSONObject(jsonObject.toString())
            newObj2.put("pos", i)
            val deepLink = newObj2.optString("deepLink", "home")
            newObj2.put(
                "deepLink",
                Uri.Builder()
                    .scheme("notify")
                    .authority("click")
                    .appendQueryParameter("deepLink", deepLink)
                    .appendQueryParameter("pos", i.toString())
                    .appendQueryParameter("head", true.toString())
                    .appendQueryParameter(
                        "closeNotificationOnItemClick",
                        closeNotificationOnItemClick.toString()
                    ).build().toString()
            )

            val imgArray2 = JSONArray()
            for (j in 0 until fivePack) {
                // The window wraps around. Example: with 4 carousel items and i = 2, the positions
                // are 2, 3 and 0, and each item's "pos" is set to its own index.
                val position = (i + j) % tempNotification.length()
                val indObj = tempNotification.getJSONObject(position)
                val image = indObj.optString("image")
                AssetManager.preload(appContext, image)
                indObj.put("pos", position)
                imgArray2.put(j, indObj)
            }
            newObj2.put(mInnerType, imgArray2)

            // A carousel is v2 when any of its items has a title or a message
            var isCarouselV2 = false
            // The check reads the whole original carousel array, so every entry gets the same
            // value.
            if ("carousel".equals(jsonObject.optString("type"), ignoreCase = true)) {
                val carouselItems = jsonObject.optJSONArray("carousel")
                if (carouselItems != null) {
                    for (k in 0 until carouselItems.length()) {
                        val carouselItem = carouselItems.getJSONObject(k)
                        val itemTitle = carouselItem.optString("title")
                        val itemMessage = carouselItem.optString("message")
                        if (itemTitle.isNotEmpty() || itemMessage.isNotEmpty()) {
                            isCarouselV2 = true
                            break
                        }
                    }
                }
            }
            newObj2.put("isCarouselV2", isCarouselV2)

            if (jsonObject.has("iconImage")) {
                newObj2.put("iconImage", jsonObject.getString("iconImage"))
            }

            notificationList.put(newObj2)
            i++
        }
        LogWriter.logger.debug("JSONArray: %s ", notificationList)
        val containerString = notificationList.toString()
        // The list is saved to preferences and to the cache, so the getter below returns exactly
        // this list.
        SdkUtils.setStringPreference(appContext, "notificationList", containerString)
        cachedNotificationList = notificationList
        LogWriter.logger.debug(notificationList.toString())
        val imgBuilder = AnimationFrame(appContext, jsonObject.optString("type"))
        // For a carousel push, the channels of any active notifications with id 281739 are
        // cancelled before the new one is shown.
        if (AnimationFrame.isCarouselPush(jsonObject)) {
            // Clear the channels of carousel notifications that are still shown
            val notificationHelper = imgBuilder.notificationHelper
            notificationHelper.notificationManager.activeNotifications
                .filter { it.id == 281739 }
                .forEach { notificationHelper.cancelChannel(it.notification.channelId) }
        }
        // The first entry, whose window starts at item 0, is shown. An empty item array leaves the
        // list empty, and getJSONObject(0) then throws.
        imgBuilder.bind(this.notificationList!!.getJSONObject(0))
        imgBuilder.show()
    }

    @Throws(JSONException::class)
    fun markDisplayed(jsonObject: JSONObject) {
        val firstRun = jsonObject.optBoolean("firstRun", true)
        val notificationId = jsonObject.getLong("notificationId")
        SdkUtils.saveNotificationTime(notificationId, appContext, "lastNotification")
        if (firstRun) {
            val eventCountProperties = JSONObject()
            eventCountProperties.put("notificationId", notificationId)
            SdkCoordinator.getInstance(appContext).trackEvent("notification_displayed", eventCountProperties)
        }
    }

    companion object {

        /**
         * Volatile makes writes from one thread visible to others. It is set to true only when an
         * animation task starts and is cleared by several paths.
         */
        @JvmField
        @Volatile
        var threadRunning = false

        @JvmField
        var cachedNotificationList: JSONArray? = null

        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            // Failures are logged and reported through trackException, never thrown to the caller.
            // 1000 is the job id JobQueue enqueues the work under.
            try {
                JobQueue.enqueue(context, work)
                LogWriter.logger.debug("enqueue work: %d, %s", 1000, work)
            } catch (t: Throwable) {
                LogWriter.logger.warning(t, "failed to enqueue work: %d, %s", 1000, work)
                SdkCoordinator.getInstance(context).trackException(SdkUtils.buildErrorDetails(context, t))
            }
        }

        @JvmStatic
        @Throws(Exception::class)
        fun createImageNotifications(ctx: Context, mainObject: JSONObject): ArrayList<AnimationFrame> {
            // Reads the object named by the payload's type. For example, type "animation" reads
            // mainObject["animation"]["images"]. The frames are returned in image order, and an
            // empty images array gives an empty list.
            val mInnerType = mainObject.optString("type")
            val mInnerObject = mainObject.optJSONObject(mInnerType)
            val imgArray = mInnerObject.optJSONArray("images")
            val notificationArray: ArrayList<AnimationFrame> = ArrayList(imgArray.length())

            var i = 0
            val len = imgArray.length()
            while (i < len) {
                val imgBuilder = AnimationFrame(ctx, mInnerType)
                // mainObject is changed in place; each frame binds its own copy. A type without
                // an object holding "images" throws.
                mainObject.put("contentImageUrl", imgArray[i])
                imgBuilder.bind(mainObject)
                notificationArray.add(imgBuilder)
                i++
            }
            return notificationArray
        }

        @JvmStatic
        fun closeSystemDialogs(context : Context) {
            // The broadcast is sent only for apps targeting an SDK below 31; the action is
            // deprecated, hence the suppression.
            if (context.applicationInfo.targetSdkVersion >= 31) {
                return
            }
            @Suppress("DEPRECATION")
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        }

        @JvmStatic
        fun cancelNotification(context: Context, id: Int) {
            threadRunning = false
            val manager = NotificationManagerHelper.get(context)
            synchronized(manager) {
                @Suppress("UNCHECKED_CAST")
                val pendingIntents = manager.pendingIntents[id] as Set<PendingIntent>?
                LogWriter.logger.debug("cancel notification: %d, %d", id, pendingIntents?.size ?: 0)
                manager.notificationManager.cancel(id)
                if (pendingIntents != null) {
                    for (pendingIntent in pendingIntents) {
                        try {
                            pendingIntent.cancel()
                        } catch (t: Throwable) {
                            LogWriter.logger.error(t, "cancel PendingIntent failed: %s", pendingIntent)
                        }
                    }
                }
                manager.pendingIntents.remove(id)
            }
        }

        //Called to log carousel clicked event
        @JvmStatic
        fun logCarouselClicked(ctx: Context, notificationId: Long, image: String?, deepLink: String?, title: String?, message: String?, payload: Bundle?) {
            try {
                val eventProps = JSONObject()
                eventProps.put("notificationId", notificationId)
                if (image != null) eventProps.put("image", image)
                if (deepLink != null) eventProps.put("deepLink", deepLink)
                if (title != null) eventProps.put("title", title)
                if (message != null) eventProps.put("message", message)
                if (payload != null) {
                    for (key in payload.keySet()) {
                        eventProps.put(key, payload[key])
                    }
                }
                SdkCoordinator.getInstance(ctx).trackEvent("qg_carousel_clicked", eventProps)
            } catch (e: JSONException) {
                LogWriter.logger.error(e, "Log carousel clicked event exception")
            }
        }

        @JvmStatic
        fun displayDeepLink(ctx: Context, deepLink: String?, qgPayload: Bundle?) {
            LogWriter.logger.debug("Inside display deepLink")
            var deepLinkIntent: Intent? = Intent(Intent.ACTION_VIEW)
            if (deepLink != null) {
                LogWriter.logger.debug("%s - %s", "deepLink", deepLink)
                deepLinkIntent!!.data = Uri.parse(deepLink)
            } else {
                deepLinkIntent = ctx.packageManager.getLaunchIntentForPackage(
                    ctx.applicationContext.packageName
                )
            }
            if (deepLinkIntent != null) {
                if (qgPayload != null) {
                    deepLinkIntent.putExtras(qgPayload)
                }
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                closeSystemDialogs(ctx)
                ctx.startActivity(deepLinkIntent)
                LogWriter.logger.debug("End of display deepLink")
            }
        }

        @JvmStatic
        fun handleDeepLinkIntent(ctx: Context, intent: Intent) {
            val notificationId = intent.getIntExtra("androidNotificationId", 281739)
            if (
                !intent.getBooleanExtra("sharePhoneNumber", false)
                && !intent.getBooleanExtra("shareEmailPersistent", false)
                && !intent.getBooleanExtra("copyCode", false)
                && !intent.getBooleanExtra("copyPersistent", false)
            ) {
                cancelNotification(ctx, notificationId)

                // Cancel notification channel
                val channelId = intent.getStringExtra("androidNotificationChannelId")
                if (channelId != null) {
                    val manager = NotificationManagerHelper.get(ctx)
                    manager.cancelChannel(channelId)
                }
            }
            val qAction = intent.action
            val aiq = JSONObject()
            try {
                val notificationId2 = intent.getLongExtra("notificationId", 0L)
                aiq.put("notificationId", notificationId2)
                SdkUtils.setLastClickNotification(ctx, notificationId2)
                if (intent.hasExtra("actionId")) {
                    aiq.put("actionId", intent.getStringExtra("actionId"))
                }
                // The email path starts QuickReplyActivity with every extra of the intent, as the
                // phone path does. Here, though, extras is used with !! and is not checked for
                // null first.
                if (intent.getBooleanExtra("shareEmail", false)) {
                    val notificationIntent = Intent(ctx, QuickReplyActivity::class.java)
                    val keySet = intent.extras!!.keySet()
                    for (key in keySet) {
                        LogWriter.logger.debug("inside nip- key: %s value: %s", key, intent.extras!![key])
                    }
                    notificationIntent.putExtras(intent.extras!!)
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    closeSystemDialogs(ctx)
                    ctx.startActivity(notificationIntent)
                }
                if (intent.getBooleanExtra("sharePhoneNumber", false)) {
                    val notificationIntent = Intent(ctx, QuickReplyActivity::class.java)
                    if (intent.extras != null) {
                        val keySet = intent.extras!!.keySet()
                        for (key in keySet) {
                            LogWriter.logger.debug("inside nip- key: %s value: %s", key, intent.extras!![key])
                        }
                        notificationIntent.putExtras(intent.extras!!)
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        closeSystemDialogs(ctx)
                        ctx.startActivity(notificationIntent)
                    }
                }
                // The text under qgTextToCopy in qgPayload goes to the clipboard. UiRunnable is
                // then posted to the main looper, so it runs on the UI thread.
                if (intent.getBooleanExtra("copyCode", false) && intent.hasExtra("qgPayload")) {
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("qgTextToCopy", intent.getBundleExtra("qgPayload")!!.getString("qgTextToCopy"))
                    clipboard.setPrimaryClip(clip)

                    val payload = intent.getBundleExtra("qgPayload")
                    if (payload != null) {
                        Handler(Looper.getMainLooper()).post(
                            UiRunnable(ctx, payload)
                        )
                    }

                    SdkCoordinator.getInstance(ctx).trackEvent(qAction!!, aiq)
                } else {
                    SdkCoordinator.getInstance(ctx).trackEvent(qAction!!, aiq)
                    // hasExtra is true even when the share flag was put as false, so such an
                    // intent never opens a deep link. A link opens unless both actionId is present
                    // and poll is true. Example: actionId with poll false opens it; actionId with
                    // poll true does not.
                    if (!intent.hasExtra("shareEmail") && !intent.hasExtra("sharePhoneNumber")) {
                        val hasPoll = intent.getBooleanExtra("poll", false)
                        if (!intent.hasExtra("actionId") || !hasPoll) {
                            var deepLink: String? = null
                            if (intent.hasExtra("deepLink")) {
                                deepLink = intent.getStringExtra("deepLink")
                            }
                            var payload: Bundle? = null
                            if (intent.hasExtra("qgPayload")) {
                                payload = intent.getBundleExtra("qgPayload")
                            }
                            displayDeepLink(ctx, deepLink, payload)
                        }
                    }
                }
            } catch (t: Throwable) {
                LogWriter.logger.warning(t, "handle deep link from intent failed: %s", intent)
            }
        }

    }

    @Throws(JSONException::class)
    fun sendReceipt(
        jsonObject: JSONObject,
        source: String?,
        now: Long,
        blackoutStatus: Int,
        expirationStatus: Int
    ) {
        // Both flags default to true when absent. notificationId is read before the check, so a
        // missing id throws even when no receipt would be sent.
        val requiresReceipt = jsonObject.optBoolean("sendReceipt", true)
        val firstRun = jsonObject.optBoolean("firstRun", true)
        val notificationId = jsonObject.getLong("notificationId")
        if (requiresReceipt && firstRun) {
            val eventCountProperties = JSONObject()
            eventCountProperties.put("notificationId", notificationId)
            // device_time is in whole seconds; for example, 1700000123456 ms becomes 1700000123.
            eventCountProperties.put("device_time", now / 1000)
            eventCountProperties.put("in_blackout_window", blackoutStatus == 3)
            eventCountProperties.put("expired", expirationStatus == 3)
            SdkCoordinator.getInstance(appContext).trackEvent("notification_received", eventCountProperties)
            // The comparison ignores case and is false for a null source, so the extra event is
            // added only for push-booster messages.
            if (source.equals("aiq_source_push_booster", ignoreCase = true)) {
                SdkCoordinator.getInstance(appContext).trackEvent("aiq_pb_received", eventCountProperties)
            }
        }
    }

}
