/*
 * Keeps the SDK's profile and user details, stores them as JSON strings in preferences, and runs
 * flushes of queued events on a one-thread scheduler. Depending on the configured batch interval,
 * flushTask runs at a fixed rate or once per call to flushAsync. processDataPoints takes a batch
 * of events, profiles and user details, deletes the matching encrypted events from the database
 * and notifies the tracker for each one. It then prunes stored profile and user-detail values that
 * the batch already carried. Writes to profile and user details go through lock, while
 * updateBatchInterval and AdvertisingIdLoader use the object's monitor.
 */
package app.tracking

import android.content.Context
import app.cache.DispatchTask
import app.compat.util.SdkUtils
import app.http.ResultDispatcher
import app.remote.token.ConfigRecord
import crypto.CryptoUtils
import deeplink.AnalyticsTracker
import deeplink.EventCallbackTask
import storage.DbAdapter
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import config.ConfigHolder
import logging.SdkLogger
import app.sdk.SdkManager as TrackingSdk
import threading.ThreadUtils

class EventBatcher(
    context: Context,
    restClient: ResultDispatcher,
    dbAdapter: DbAdapter,
) {

    val context: Context = context
    val dbAdapter: DbAdapter = dbAdapter
    val profileService: ConfigRecord = ConfigRecord(context = context, restClient = restClient)
    /**
     * Guards profile and userDetails and the preferences that store them; the object's own monitor
     * is a separate lock.
     */
    val lock: ReentrantLock = ReentrantLock()
    val preferenceStore: ConfigHolder = ConfigHolder(context)
    /**
     * Has one worker thread, so a scheduled flush and flushAsync calls never run flushTask at the
     * same time.
     */
    internal val scheduler: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1)
    private val flushTask: DispatchTask = DispatchTask(this, 9)
    internal var advertisingId: String? = null
    private var lastFlushTime: Long = 0
    var flushFailed: Boolean = false
    var flushing: Boolean = false
    var profile: JSONObject
    var userDetails: JSONObject
    /** The user details as TaskBridge clears them; callers hold [lock]. */
    var details: JSONObject
        get() = userDetails
        set(value) { userDetails = value }
    var batchIntervalSeconds: Long = 0
    private var batchFuture: ScheduledFuture<*>? = null

    /**
     * Preferences holding malformed JSON fall back to empty objects instead of failing
     * construction. updateBatchInterval comes last and batchIntervalSeconds starts at 0, so a
     * configured 0 counts as unchanged and flushes nothing here, while any positive value starts
     * the fixed-rate schedule.
     */
    init {
        profile = try {
            JSONObject(SdkUtils.getStringPreference(context, "profileAsString", "{}"))
        } catch (ignored: Throwable) {
            JSONObject()
        }
        userDetails = try {
            JSONObject(SdkUtils.getStringPreference(preferenceStore.context, "userDetailsAsString", "{}"))
        } catch (ignored: Throwable) {
            JSONObject()
        }
        updateBatchInterval()
    }

    /**
     * Resets only the in-memory objects; the profileAsString and userDetailsAsString preferences
     * keep their values.
     */
    fun clear() {
        lock.withLock {
            profile = JSONObject()
            userDetails = JSONObject()
        }
    }

    fun addUserDetails(json: JSONObject) {
        lock.withLock {
            try {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Existing keys are overwritten, so {a:1} merged with {a:2,b:3} gives
                    // {a:2,b:3}, and the whole merged object is then stored.
                    userDetails.put(key, json[key])
                }
                SdkUtils.setStringPreference(preferenceStore.context, "userDetailsAsString", userDetails.toString())
            } catch (ex: Throwable) {
                SdkLogger.warn(ex, "Failed to set user details")
            }
        }
        // With an interval of 0 nothing is scheduled, so each update triggers its own flush; this
        // check runs after the lock is released.
        if (batchIntervalSeconds == 0L) {
            flushAsync()
        }
    }

    fun processDataPoints(dataPoints: JSONObject) {
        val eventStrings: MutableList<String>
        val sentEvents = dataPoints.optJSONArray("events")
            ?: JSONArray()
        eventStrings = mutableListOf()
        // Entries that are not JSON objects are skipped. Stored events are later matched against
        // these toString forms, so a row is found only if both serialize identically.
        for (i in 0 until sentEvents.length()) {
            val json = sentEvents.optJSONObject(i)
            if (json != null) {
                eventStrings.add(json.toString())
            }
        }
        // Delete the stored events that were sent and notify the tracker about each deleted one.
        try {
            dbAdapter.let { dbAdapter ->
                val encryptedStrings = mutableListOf<String>()
                val eventJsonObjects = mutableListOf<JSONObject>()
                // Stored rows are encrypted, so every row is decrypted and compared; the encrypted
                // text is kept because the delete matches on it.
                val secretKey = CryptoUtils.deriveKey(dbAdapter.context)
                val eventStringsCursor = dbAdapter.queryEvents()
                eventStringsCursor?.use {
                    while (eventStringsCursor.moveToNext()) {
                        val encryptedEventString = eventStringsCursor.getString(
                            eventStringsCursor.getColumnIndexOrThrow("event_string"),
                        )
                        val eventString = CryptoUtils.decrypt(encryptedEventString, secretKey)
                        if (eventString != null && eventStrings.contains(eventString)) {
                            // Both lists grow together, so index i in encryptedStrings and
                            // eventJsonObjects refers to the same event.
                            encryptedStrings.add(encryptedEventString)
                            eventJsonObjects.add(JSONObject(eventString))
                        }
                    }
                }
                if (encryptedStrings.isNotEmpty()) {
                    dbAdapter.database!!.beginTransaction()
                    try {
                        var numDeleted = 0
                        val deletedEventJsonObjects: MutableList<JSONObject> = mutableListOf()
                        // A failed delete is logged and skipped without stopping the loop, so the
                        // other events can still be removed.
                        for ((i, eventString) in encryptedStrings.withIndex()) {
                            try {
                                val count = dbAdapter.database!!
                                    .delete("minevel_event_string",
                                        "event_string == ?",
                                        arrayOf(eventString))
                                if (count > 0) {
                                    deletedEventJsonObjects.add(eventJsonObjects[i])
                                    numDeleted += 1
                                }
                            } catch (ex: Throwable) {
                                SdkLogger.error(ex, "delete event failed: %d", i)
                            }
                        }
                        // When nothing was deleted, the transaction ends without being marked
                        // successful and rolls back; otherwise the deletions commit in
                        // endTransaction.
                        if (numDeleted > 0) {
                            dbAdapter.database!!.setTransactionSuccessful()
                            // Callbacks are posted to the main thread only when the SDK's
                            // eventTracker is an AnalyticsTracker; otherwise deleted events go
                            // unreported.
                            for (eventJsonObject in deletedEventJsonObjects) {
                                val sdk = TrackingSdk.getInstance()
                                val tracker = sdk.eventTracker as? AnalyticsTracker
                                if (tracker != null) {
                                    ThreadUtils.runOnMainThread(
                                        EventCallbackTask(eventJsonObject, tracker, 0)
                                    )
                                }
                            }
                        }
                    } finally {
                        dbAdapter.database!!.endTransaction()
                    }
                }
            }
        } catch (ex: Throwable) {
            // A failure in the lookup, decryption or transaction is logged and passed to
            // dbAdapter.reportError instead of propagating.
            SdkLogger.error(ex, "delete events failed")
            dbAdapter.reportError(ex)
        }
        // This runs even when the event deletion above failed, under the lock that guards writes
        // to the stored profile and user details.
        lock.withLock {
            val holder = preferenceStore
            val profileCache = JSONObject(SdkUtils.getStringPreference(holder.context, "profileAsString", "{}"))
            val sentProfile = dataPoints.optJSONObject("profiles")
                ?: JSONObject()
            // This keeps only values that changed since the batch: stored {a:1,b:2} with sent
            // {a:1,b:3} stores {b:2}. A null result leaves the preference as it was, and the
            // in-memory profile and userDetails are not touched.
            ignoreEqualValues(profileCache, sentProfile)?.let { changedProfile ->
                SdkUtils.setStringPreference(holder.context, "profileAsString", changedProfile.toString())
            }
            val userDetailsCache = JSONObject(SdkUtils.getStringPreference(holder.context, "userDetailsAsString", "{}"))
            val sentUserDetails = dataPoints.optJSONObject("user_details")
                ?: JSONObject()
            ignoreEqualValues(userDetailsCache, sentUserDetails)?.let { changedUserDetails ->
                SdkUtils.setStringPreference(holder.context, "userDetailsAsString", changedUserDetails.toString())
            }
        }
    }

    fun flushAsync() {
        // Queues one run of flushTask on the scheduler thread and returns at once.
        scheduler.execute(flushTask)
    }

    @Synchronized
    fun updateBatchInterval() {
        // A negative configured interval falls back to 15 seconds; 0 means no periodic flush.
        val interval = preferenceStore.dataTrackingConfig.batchInterval.let {
            if (it < 0) {
                SdkLogger.info("invalid batch interval, fallback to default: %d", it)
                15L
            } else {
                it.toLong()
            }
        }

        if (interval != batchIntervalSeconds) {
            SdkLogger.debug("setup batch interval: %d -> %d",
                batchIntervalSeconds, interval)
            batchIntervalSeconds = interval
            // cancel(false) lets a flush already running finish and only stops later runs.
            batchFuture?.cancel(false)
            batchFuture = null
            if (batchIntervalSeconds > 0) {
                // The first run comes 5 seconds from now, then one every batchIntervalSeconds; an
                // interval of 30 runs at 5 s, 35 s and 65 s. The future is replaced only when the
                // value changes, so repeated calls with the same value keep a single schedule.
                batchFuture = scheduler.scheduleAtFixedRate(
                    flushTask,
                    5L,
                    batchIntervalSeconds,
                    TimeUnit.SECONDS
                )
            } else {
                // Switching to 0 flushes once right away; after that, addUserDetails triggers the
                // flushes.
                flushAsync()
            }
        } else {
            SdkLogger.debug("setup batch interval (not changed): %d", batchIntervalSeconds)
        }
    }

    companion object {

        // Removes from current every key whose value matches the one in fetched; returns null on failure.
        @JvmStatic
        private fun ignoreEqualValues(current: JSONObject, fetched: JSONObject): JSONObject? {
            // Mutates current in place and returns that same object. In org.json, put(key, null)
            // removes the key. Values are compared by toString, so 1 and "1" count as equal, and
            // keys absent from current are ignored.
            try {
                val result = current
                val keys = fetched.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val existedValue = result.opt(key)
                    if (existedValue != null) {
                        val newValue: Any? = fetched.opt(key)
                        if (newValue?.toString()?.equals(
                                existedValue.toString()
                            ) == true) {
                            result.put(key, null)
                        }
                    }
                }
                return result
            } catch (ex: Throwable) {
                SdkLogger.warn(ex, "remote sent data from preference failed")
                return null
            }
        }
    }
}
