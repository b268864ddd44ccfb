/*
 * Robolectric tests that drive the SDK's event path end to end. Profile setters write a JSON
 * profile into shared preferences. Tracked events are stored encrypted in a local database, and a
 * flush or a 100-event threshold posts them as batches to the fixture's server under /dback. Each
 * test reads results back through SdkUtils preferences, the coordinator singleton's stores, or the
 * batches the server recorded. Upload tests must point the dback_endpoint preference at the server
 * before tracking, and asynchronous work is awaited with waitFor rather than asserted at once.
 */
package coordinator

import android.app.Application
import android.database.DatabaseUtils
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.events.EventTracker
import app.tasks.FlagTask
import deeplink.AnalyticsTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference
import android.content.Intent
import com.minevel.aiqua.sdk.NotificationJobIntentService
import push.JobDevice
import rn.metaData
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import stubs.ShadowAdvertisingIdClient

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventsTest : CoordinatorFixture() {
    /**
     * Counts the rows still queued in the event table; upload tests poll it until it reaches zero,
     * because sent rows are deleted once their batch has gone out.
     */
    private fun rows(c: SdkCoordinator) = DatabaseUtils.queryNumEntries(c.dataStore.database, "minevel_event_string")

    /**
     * Routes uploads to the fixture's server. The coordinator's context reference must still be
     * live, and this must run before events are tracked so the batch is posted under /dback.
     */
    private fun uploadTo(c: SdkCoordinator) =
        SdkUtils.setStringPreference(c.contextRef.get(), "dback_endpoint", server.baseUrl() + "/dback")

    @Test
    fun j12ProfileSettersStoreProfileValues() {
        val profile = EventTracker(WeakReference(app))
        profile.setUserId("u-1")
        profile.setEmail("a@b.example")
        profile.setDayOfBirth(12)
        profile.setCustomKey(true, "vip")
        // A list is not kept as a custom value, so this key never reaches the stored profile, as
        // the assert below checks.
        profile.setCustomKey(listOf(1), "dropped")
        val stored = JSONObject(SdkUtils.getStringPreference(app, "profileAsString", "{}"))
        assertEquals("u-1", stored.getString("user_id"))
        assertEquals("a@b.example", stored.getString("email"))
        assertEquals(12, stored.getInt("day_of_birth"))
        assertTrue(stored.getBoolean("vip"))
        assertFalse(stored.has("dropped"))
        // The same values also land in the coordinator queue's in-memory profile, so the setters
        // update both copies.
        assertEquals("u-1", SdkCoordinator.instance!!.eventQueue.profile.getString("user_id"))
    }

    @Test
    fun j13LoggedEventsAreStoredEncryptedWithAttribution() {
        // Records 77 as the last notification; the event logged next must carry it as
        // notificationId.
        SdkUtils.saveNotificationTime(77L, app, "lastNotification")
        AnalyticsTracker(app).sendEvent("purchase", JSONObject().put("sku", "A1"), 12.5, "USD")
        val c = SdkCoordinator.instance!!
        val event = stored(c).single()
        assertEquals("purchase", event.getString("eventName"))
        assertEquals("A1", event.getJSONObject("parameters").getString("sku"))
        assertEquals(12.5, event.getDouble("vts"), 0.0)
        assertEquals("USD", event.getString("vtsCurr"))
        assertEquals(77L, event.getLong("notificationId"))
        // The raw first column holds the encrypted row, so the event name must not appear in it as
        // plain text, while stored() above returns the readable form.
        c.dataStore.queryEvents()!!.use {
            it.moveToFirst()
            assertFalse(it.getString(0).contains("purchase"))
        }
        // Each logged event is also written once to the separate logged-event table in eventStore.
        assertEquals(1L, DatabaseUtils.queryNumEntries(c.eventStore.database, "minevel_logged_event"))
    }

    @Test
    fun j14FlushUploadsStoredEventsAndDeletesThem() {
        val c = SdkCoordinator.getInstance(app)
        uploadTo(c)
        c.trackEvent("viewed", JSONObject().put("id", 3))
        SdkCoordinator.flush()
        waitFor { server.batches.isNotEmpty() && rows(c) == 0L }
        val batch = server.batches.single()
        assertEquals("viewed", batch.getJSONArray("events").getJSONObject(0).getString("eventName"))
        // The batch's userId must equal the id SdkUtils reports for this app.
        assertEquals(SdkUtils.getUserId(app), batch.getLong("userId"))
    }

    @Test
    fun j15AttributionWindowsDecideWhichNotificationAnEventCarries() {
        val tracker = AnalyticsTracker(app)
        tracker.setAttributionWindow(7200L)
        // A window of 0 is not kept: the assert below reads back 86400 seconds, one day, for the
        // click window.
        tracker.setClickAttributionWindow(0L)
        assertEquals(7200L, SdkUtils.getLongPreference(0L, app, "attributionWindow"))
        assertEquals(86400L, SdkUtils.getLongPreference(0L, app, "clickAttributionWindow"))
        // A notification seen 5000 seconds ago falls inside the 7200-second window, so "opened"
        // carries id 5; after narrowing to 3600 seconds, "closed" carries none.
        val seen = JSONObject().put("id", 5).put("time", SdkUtils.currentTimeSeconds() - 5000)
        SdkUtils.setStringPreference(app, "lastNotification", seen.toString())
        tracker.trackSimpleEvent("opened")
        tracker.setAttributionWindow(3600L)
        tracker.trackSimpleEvent("closed")
        val events = stored(SdkCoordinator.instance!!)
        assertEquals(5L, events[0].getLong("notificationId"))
        assertFalse(events[1].has("notificationId"))
    }

    @Test
    fun j56HundredStoredEventsTriggerABatchUpload() {
        val c = SdkCoordinator.getInstance(app)
        uploadTo(c)
        c.setProfileValue("Tokyo", "city")
        // 99 events stay below the batch threshold, so nothing has been sent yet.
        repeat(99) { c.trackSimpleEvent("tick") }
        assertTrue(server.batches.isEmpty())
        // the app secret header is salted with the app's setting
        metaData(app).putString("com.minevel.app_secret_salt", "salt-1")
        // The 100th event reaches the threshold and starts the upload without an explicit flush.
        c.trackSimpleEvent("tick")
        // sent rows are deleted, then the sent profile values leave the stored profile
        waitFor { rows(c) == 0L && !JSONObject(SdkUtils.getStringPreference(app, "profileAsString", "{}")).has("city") }
        val batch = server.batches.single()
        assertEquals(100, batch.getJSONArray("events").length())
        assertEquals("Tokyo", batch.getJSONObject("profiles").getString("city"))
        assertEquals("android", batch.getString("device"))
        val secret = server.requestsTo("/dback/events")[0].headers["appSecret"]!![0]
        // The expected header is computed here with the same SdkUtils.digest call, so the test
        // checks that the metadata salt is used, not a fixed hash value.
        assertEquals(SdkUtils.digest("SHA-256", "salt-1".toByteArray()), secret)
    }

    @Test
    fun j57UserDetailsAreCollectedByTheJobServiceAndUploaded() {
        val c = SdkCoordinator.getInstance(app)
        uploadTo(c)
        // Runs the job work directly with the get_user_details action, so the details are already
        // written when the next line reads them.
        JobDevice().runNotificationWork(Intent(app, NotificationJobIntentService::class.java).setAction("get_user_details"))
        assertTrue(JSONObject(SdkUtils.getStringPreference(app, "userDetailsAsString", "{}")).length() > 0)
        c.flush()
        waitFor { server.batches.isNotEmpty() }
        val details = server.batches.single().getJSONObject("user_details")
        // The details JSON is passed as the failure message, so an empty object shows what was
        // actually sent.
        assertTrue(details.toString(), details.length() > 0)
    }

    @Test
    fun j58AdvertisingIdIsLoadedWhenAllowed() {
        val c = SdkCoordinator.getInstance(app)
        try {
            // The shadow client returns id ad-1 with ad tracking not limited; the finally block
            // resets it so later tests get no id.
            ShadowAdvertisingIdClient.info = AdvertisingIdClient.Info("ad-1", false)
            SdkUtils.setStringPreference(app, "data_collector", JSONObject().put("appendAdvertisingId", true).toString())
            // FlagTask rereads the data_collector setting; with appendAdvertisingId true it loads
            // the id, which is awaited because loading is asynchronous.
            FlagTask(false, c.eventQueue, 3).run()
            waitFor { c.eventQueue.advertisingId == "ad-1" }
            SdkUtils.setStringPreference(app, "data_collector", JSONObject().put("appendAdvertisingId", false).toString())
            // Turning the flag off and running the task again clears the id back to null.
            FlagTask(false, c.eventQueue, 3).run()
            waitFor { c.eventQueue.advertisingId == null }
        } finally {
            ShadowAdvertisingIdClient.info = null
        }
    }
}
