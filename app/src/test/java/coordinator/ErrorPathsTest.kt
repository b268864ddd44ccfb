/*
 * Tests the coordinator's error paths. Failed or rejected uploads are counted in the "errors"
 * preference and leave the events stored for a later flush. A failed remote config fetch is logged
 * as qg_exception and leaves recommendations off. Invalid names, currencies and links store
 * nothing. Unusable advertising ids are cleared, and app crashes outside the SDK are only passed
 * on.
 */
package coordinator

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import app.compat.util.CrashReporter
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.sdk.SdkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BackendServer
import app.sdk.RemoteConfigFetcher
import runtime.ActivityTracker
import java.io.IOException
import stubs.ShadowAdvertisingIdClient
import app.tasks.FlagTask
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import logging.SdkLogger
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorPathsTest : CoordinatorFixture() {
    /**
     * One row for each event still waiting for upload.
     */
    private fun rows(c: SdkCoordinator) = DatabaseUtils.queryNumEntries(c.dataStore.database, "minevel_event_string")

    private fun errors() = SdkUtils.getLongPreference(0L, app, "errors")

    @Test
    fun uploadEndpointDownOrMissingKeepsEventsForALaterFlush() {
        val failures = AtomicInteger()
        // Counts the logger's upload failure messages, so the test can wait for each failed flush.
        // The finally block removes the output again.
        SdkLogger.install(listOf(SdkLogger.Output { _, _, msg, _ -> if (msg == "upload data points failed") failures.incrementAndGet() }))
        try {
            val c = SdkCoordinator.getInstance(app)
            c.trackSimpleEvent("kept")
            c.flush()
            // Without dback_endpoint the first upload fails. Waiting until flushFailed is clear
            // again makes sure the flush has finished before the next one.
            waitFor { failures.get() == 1 && !c.eventQueue.flushFailed }
            assertEquals(1L, errors())
            // Closing the new server at once yields a base URL nothing answers on.
            val down = BackendServer().apply { close() }
            SdkUtils.setStringPreference(app, "dback_endpoint", down.baseUrl() + "/dback")
            c.flush()
            waitFor { failures.get() == 2 && !c.eventQueue.flushFailed }
            assertEquals(1L, rows(c))
            SdkUtils.setStringPreference(app, "dback_endpoint", server.baseUrl() + "/dback")
            c.flush()
            // After a failed flush the event is still there, and the next flush to a working
            // endpoint sends it and deletes the row.
            waitFor { rows(c) == 0L }
            assertEquals("kept", server.batches.single().getJSONArray("events").getJSONObject(0).getString("eventName"))
        } finally {
            SdkLogger.install(emptyList())
        }
    }

    @Test
    fun badUploadResponsesCountAsErrorsAndKeepTheEvents() {
        val c = SdkCoordinator.getInstance(app)
        SdkUtils.setStringPreference(app, "dback_endpoint", server.baseUrl() + "/dback")
        c.trackSimpleEvent("kept")
        // A 200 with success false counts as an error just like a failure to connect.
        server.answer("/dback/events", 200, "{\"success\":false}")
        c.flush()
        waitFor { errors() == 1L && !c.eventQueue.flushFailed }
        // An empty object, with no success field at all, also counts as an error and keeps the
        // row.
        server.answer("/dback/events", 200, "{}")
        c.flush()
        waitFor { errors() == 2L && !c.eventQueue.flushFailed }
        assertEquals(1L, rows(c))
    }

    @Test
    fun remoteConfigFailureIsReportedAndLeavesRecommendationsOff() {
        val fetcher = SdkManager.INSTANCE.remoteConfigFetcher
        // a fetch is under way, so the coordinator's callbacks wait for it; then it fails
        fetcher.fetching = true
        // With fetching set, initializeSdk only queues its callbacks. onFetchFailed then runs the
        // failure callbacks, and the success path never runs.
        SdkCoordinator.initializeSdk(app, "app1", "sender1", "android", "8.3.1")
        RemoteConfigFetcher.onFetchFailed(fetcher, app, IOException("backend down"))
        fetcher.fetching = false
        val c = SdkCoordinator.instance!!
        // The qg_exception event carries the app id, so the failure can be told apart per app.
        assertEquals("app1", stored(c).single { it.getString("eventName") == "qg_exception" }.getJSONObject("parameters").getString("appId"))
        assertNull(c.recommendation)
        assertFalse(ActivityTracker.instance.listeners.contains(c.listener))
    }

    @Test
    fun invalidEventsAndMalformedLinksStoreNothing() {
        val c = SdkCoordinator.getInstance(app)
        // A name with a dot and a 65-character name are both rejected.
        c.trackSimpleEvent("a.b")
        c.trackSimpleEvent("x".repeat(65))
        // The event is kept, but the unknown currency "EURO" is left out, so it has no vtsCurr.
        c.sendEvent("paid", null, 3.0, "EURO", false)
        // The links have a non-numeric id, a "view" action, and a blank _lnuid (%20); none stores
        // an event or line_channel_id.
        for (link in listOf("https://s.example/?aiqua_attr=abc.click", "https://s.example/?aiqua_attr=42.view", "https://s.example/?_lnuid=%20&_lnchid=C1&aiqua_attr=7.click")) {
            c.processActivityIntent(Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).get())
        }
        val events = stored(c)
        // aiq_deep_link_redirected is filtered out, so only "paid" is left.
        assertEquals(listOf("paid"), events.map { it.getString("eventName") }.filter { it != "aiq_deep_link_redirected" })
        assertFalse(events[0].has("vtsCurr"))
        assertFalse(c.eventQueue.profile.has("line_channel_id"))
    }

    @Test
    fun advertisingIdWithoutPlayServicesOrWithLimitedTrackingIsDropped() {
        val c = SdkCoordinator.getInstance(app)
        SdkUtils.setStringPreference(app, "data_collector", JSONObject().put("appendAdvertisingId", true).toString())
        c.eventQueue.advertisingId = "stale"
        // With no advertising id info in the shadow, FlagTask kind 3 clears the stale id.
        FlagTask(false, c.eventQueue, 3).run()
        waitFor { c.eventQueue.advertisingId == null }
        try {
            // The second argument of AdvertisingIdClient.Info is limitAdTrackingEnabled; with it
            // true the id is dropped as well.
            ShadowAdvertisingIdClient.info = AdvertisingIdClient.Info("ad-1", true)
            c.eventQueue.advertisingId = "stale"
            FlagTask(false, c.eventQueue, 3).run()
            waitFor { c.eventQueue.advertisingId == null }
        } finally {
            ShadowAdvertisingIdClient.info = null
        }
    }

    @Test
    fun appCrashesOutsideTheSdkAreOnlyPassedOn() {
        val seen = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, t -> seen += t }
        try {
            // No SDK frame is in the stack, so the crash is only passed on: nothing is counted or
            // saved.
            CrashReporter(app).uncaughtException(Thread.currentThread(), IllegalStateException("app"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(1, seen.size)
        assertEquals(0, SdkUtils.getPreferences(app).getInt("airis_crash_count", 0))
        assertTrue(SdkUtils.getStringPreference(app, "airis_uncaught_exception", null) == null)
    }
}
