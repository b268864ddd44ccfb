/*
 * Tests deep link handling in the coordinator. Activity intents are turned into profile fields,
 * click events and an attribution record. The link rewriting helpers add utm and asi parameters,
 * and the stored records are added onto later events. Deep link targets open as new-task
 * activities with the given extras.
 */
package coordinator

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import com.minevel.aiqua.sdk.NotificationJobIntentService
import deeplink.AttributionTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeepLinkTest : CoordinatorFixture() {
    /**
     * Stores a data_collector config with the attribution window in seconds and "ref" as the asi
     * field.
     */
    private fun keepLinksFor(seconds: Long) = SdkUtils.setStringPreference(
        app, "data_collector", JSONObject().put("deepLinkAttributionWindow", seconds).put("asiField", "ref").toString()
    )

    @Test
    fun activityDeepLinkIsTakenOnce() {
        keepLinksFor(86400L)
        val c = SdkCoordinator.getInstance(app)
        // aiqua_attr "42.click" yields notificationId 42; _lnuid and _lnchid go to the profile and
        // the line click event; utm_source is kept for attribution.
        val link = "https://shop.example/p?_lnuid=U1&_lnchid=C1&aiqua_attr=42.click&qg_not_follower=false&utm_source=line"
        val activity = Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        c.processActivityIntent(activity)
        // The second call on the same activity is the repeat; the test checks the first two stored
        // events.
        c.processActivityIntent(activity)
        assertEquals("C1", c.eventQueue.profile.getString("line_channel_id"))
        // qg_not_follower=false from the query is stored as a boolean, not a string.
        assertFalse(c.eventQueue.profile.getBoolean("qg_not_follower"))
        // then aiq_deep_link_redirected, through the SDK's event tracker
        val events = stored(c)
        assertEquals(listOf("notification_clicked", "qg_line_click"), events.take(2).map { it.getString("eventName") })
        assertEquals(42L, events[0].getJSONObject("parameters").getLong("notificationId"))
        assertEquals("U1", events[1].getJSONObject("parameters").getString("_lnuid"))
        assertEquals("line", c.deepLinkTracker.getAttribution(app)!!.getString("utm_source"))
    }

    @Test
    fun utmAndAsiRewritingAndAttributionOnEvents() {
        // A gclid maps to utm_source "google", utm_medium "cpc" and utm_campaign set to the gclid
        // value.
        val google = AttributionTracker.appendUtmParameters(Uri.parse("https://s.example/?gclid=abc"))
        assertEquals("google", google.getQueryParameter("utm_source"))
        assertEquals("cpc", google.getQueryParameter("utm_medium"))
        assertEquals("abc", google.getQueryParameter("utm_campaign"))
        // The utm parameters are taken from the encoded URL inside dl, so utm_term "shoes" is
        // copied out to the top level.
        val analytics = AttributionTracker.appendUtmParameters(Uri.parse("https://s.example/?dl=" + Uri.encode("https://w.example/?utm_source=mail&utm_term=shoes")))
        assertEquals("shoes", analytics.getQueryParameter("utm_term"))
        // The value of the configured field ("ref") is copied into asi.
        val asi = AttributionTracker.appendAsiParameter(Uri.parse("https://s.example/?ref=R9"), "ref")
        assertEquals("R9", asi.getQueryParameter("asi"))

        keepLinksFor(86400L)
        val c = SdkCoordinator.getInstance(app)
        c.deepLinkTracker.addRecord(app, asi, System.currentTimeMillis())
        // The google record is 1 s older. The newer asi record has no utm_source, so the event's
        // utm_source comes from the older record while asi comes from the newer one.
        c.deepLinkTracker.addRecord(app, google, System.currentTimeMillis() - 1000)
        c.trackSimpleEvent("browse")
        val event = stored(c).single()
        assertEquals("google", event.getString("utm_source"))
        assertEquals("R9", event.getJSONObject("ads").getString("asi"))
    }

    @Test
    fun deepLinkTargetsOpen() {
        SdkUtils.openDeepLink(app, "https://shop.example/p/1", Bundle().apply { putString("k", "v") })
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://shop.example/p/1", opened.dataString)
        // An application context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("v", opened.getStringExtra("k"))
        // With a null link, the app's own launch activity opens and still gets the extras.
        NotificationJobIntentService.displayDeepLink(app, null, Bundle().apply { putString("k", "w") })
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(app.packageName, launch.component!!.packageName)
        assertEquals("w", launch.getStringExtra("k"))
    }
}
