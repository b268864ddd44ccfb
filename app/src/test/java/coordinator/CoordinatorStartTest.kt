/*
 * Tests how SdkCoordinator starts, on top of CoordinatorFixture, which resets the coordinator, the
 * config fetcher and the activity tracker before each test. initializeSdk stores the app settings,
 * prunes old logged events, creates the notification channels, installs the crash reporter and
 * fetches the remote config. Once the config is in, the recommendation client and the session
 * listener are set up. App state changes and activity callbacks then reach the coordinator through
 * ActivityStateListener.
 */
package coordinator

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import app.compat.util.ActivityStateListener
import app.compat.util.AppFlushHelper
import app.compat.util.CrashReporter
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.sdk.SdkManager
import eventdb.EventDatabase
import eventrecord.EventRecord
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import runtime.ActivityTracker
import runtime.AppState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoordinatorStartTest : CoordinatorFixture() {
    @Test
    fun j4InitializeSdkBuildsTheCoreWithStoresSettingsAndChannels() {
        // One row is two days old (2 × 86 400 000 ms) and one is current; after start only one row
        // is left, so the old one was pruned.
        val old = EventDatabase.getInstance(app)
        old.insert(EventRecord(System.currentTimeMillis() - 2 * 86_400_000L, "old", null))
        old.insert(EventRecord(System.currentTimeMillis(), "recent", null))
        SdkCoordinator.initializeSdk(app, "app1", "sender1", "react-native", "1.2")
        val c = SdkCoordinator.instance!!
        assertEquals("app1", SdkUtils.getStringPreference(app, "appId", null))
        assertEquals("react-native", SdkUtils.getStringPreference(app, "aiq_sdk_sub_type", null))
        // Neither window is set in this test, so 3600 and 86400 are the values start writes by
        // itself.
        assertEquals(3600L, SdkUtils.getLongPreference(-1L, app, "attributionWindow"))
        assertEquals(86400L, SdkUtils.getLongPreference(-1L, app, "clickAttributionWindow"))
        assertEquals(1L, android.database.DatabaseUtils.queryNumEntries(c.eventStore.database, "minevel_logged_event"))
        val channels = app.getSystemService(NotificationManager::class.java)!!
        // 3 and 4 are NotificationManager.IMPORTANCE_DEFAULT and IMPORTANCE_HIGH.
        assertEquals(3, channels.getNotificationChannel("po").importance)
        assertEquals(4, channels.getNotificationChannel("pho").importance)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashReporter)
        // Waits until the config fetch has finished, so it does not run on into the next test.
        waitFor { server.requestsTo("/mobile/app1.json").isNotEmpty() && !SdkManager.INSTANCE.remoteConfigFetcher.fetching }
    }

    @Test
    fun j5RemoteConfigWiresRecommendationsAndTheSessionListener() {
        val c = initialized()
        // The recommendation client only exists once the remote config has been fetched;
        // initialized() waits for that.
        assertEquals(server.baseUrl() + "/recommendation", c.recommendation!!.endpoint)
        assertEquals("app1", c.recommendation!!.appId)
        assertEquals(SdkUtils.getUserId(app), c.recommendation!!.userId)
        assertTrue(ActivityTracker.instance.listeners.contains(c.listener))
    }

    @Test
    fun j6StateChangesAndActivityCallbacksReachTheCoordinator() {
        // getInstance builds the coordinator without a remote config fetch. Kind 0 binds the
        // listener to the coordinator itself.
        val c = SdkCoordinator.getInstance(app)
        val listener = ActivityStateListener(c, 0)
        listener.onStateChanged(AppState.FOREGROUND, AppState.BACKGROUND)
        assertFalse(c.displayImmediately)
        listener.onStateChanged(AppState.BACKGROUND, AppState.FOREGROUND)
        // Only the move to the foreground sets displayImmediately and logs app_launched.
        assertTrue(c.displayImmediately)
        assertTrue(names(c).contains("app_launched"))

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/p?_lnuid=U1&_lnchid=C1"))
        val activity = Robolectric.buildActivity(Activity::class.java, intent).get()
        // Kind 2 is bound to SdkManager. Its onActivityCreated reads the deep link, marks the
        // intent handled and puts _lnuid in the profile as line_uid.
        ActivityStateListener(SdkManager.INSTANCE, 2).onActivityCreated(activity, null)
        assertTrue(activity.intent.getBooleanExtra("aiq_intent_handled", false))
        assertEquals("U1", c.eventQueue.profile.getString("line_uid"))

        // the SDK's own observer sends a crash kept from before when the app comes to the foreground
        AppFlushHelper.saveOnCrash(app, IllegalStateException("earlier"))
        // The airis api points at the test server, so the saved crash report can be seen in
        // crashReports.
        SdkUtils.setStringPreference(app, "analytics", JSONObject().put("airis", JSONObject().put("api", server.baseUrl() + "/airis").put("aggregation", 30)).toString())
        ActivityStateListener(SdkManager.INSTANCE, 2).onStateChanged(AppState.BACKGROUND, AppState.FOREGROUND)
        waitFor { server.crashReports.isNotEmpty() }
    }

    @Test
    fun j55ForegroundStartsASessionWithLaunchEventsAndAUserDetailsFetch() {
        val c = initialized()
        ActivityTracker.updateState(ActivityTracker.instance, AppState.FOREGROUND)
        assertTrue(SdkUtils.getLongPreference(0L, app, "app_launched_time") > 0L)
        // the next session is no first launch
        ActivityTracker.updateState(ActivityTracker.instance, AppState.BACKGROUND)
        // The first foreground logged first_app_launched and app_launched; the second session adds
        // only app_launched.
        ActivityTracker.updateState(ActivityTracker.instance, AppState.FOREGROUND)
        assertEquals(listOf("first_app_launched", "app_launched", "app_launched"), names(c))
        // The sdkVersion comes from the last argument that initialized() passed to initializeSdk.
        assertEquals("8.3.1", c.eventQueue.profile.getString("sdkVersion"))
        waitFor { server.requestsTo("/user").isNotEmpty() }
        val query = server.requestsTo("/user")[0].query
        // The query is passed as the assertion message, so a failure shows it.
        assertTrue(query, query.contains("appId=app1") && query.contains("inapp=1"))
    }
}
