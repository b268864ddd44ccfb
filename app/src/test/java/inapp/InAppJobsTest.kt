/*
 * Drives the in-app campaign flow under Robolectric. A coordinator pointed at the fixture's server
 * fetches user details, and its InAppManager holds the campaigns; logged events are matched
 * against them and displayed on a tracked foreground activity. The helpers must run in order:
 * started writes the app id and endpoints into preferences before the coordinator exists,
 * withCampaigns fetches and waits for campaign 101, foreground installs an activity in
 * ActivityTracker, and shown matches an event and waits for its view. Results are read from the
 * server's recorded requests, from the manager's state and from the coordinator's stored events,
 * which params filters by name. Display happens asynchronously, so checks poll with waitFor
 * instead of asserting straight after a call.
 */
package inapp

import android.app.Activity
import android.app.Application
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import app.compat.util.ActivityStateListener
import app.compat.util.InAppManager
import app.compat.util.InAppMessageView
import app.compat.util.JsBridge
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.inapp.CreativeStudioView
import app.inapp.DeepLinkJsBridge
import app.inapp.ExpandableBadge
import app.inapp.InAppLayout
import app.inapp.InAppView
import app.inapp.JsBridge as PageBridge
import app.inapp.WebViewJsBridge
import app.inbox.InboxMessage
import app.util2.AppUtils
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.minevel.aiqua.sdk.R
import com.minevel.rn.RNMinevelModule
import coordinator.CoordinatorFixture
import image.cache.AssetManager
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.notification.storage.NotificationStorage
import app.sdk.SdkManager
import runtime.ActivityTracker
import runtime.AppState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InAppJobsTest : CoordinatorFixture() {
    /**
     * The getter reads the singleton on every access rather than caching it, so it follows the
     * instance that started() created. The !! fails the test if none exists yet.
     */
    private val c: SdkCoordinator get() = SdkCoordinator.instance!!

    /** The coordinator of app "evribex" with the stand-in's endpoints, as its remote config leaves them. */
    private fun started(): SdkCoordinator {
        // The preferences are written before getInstance is called. j47 later finds appId=evribex
        // in the query of the request sent to /user, which shows these values took effect.
        SdkUtils.setStringPreference(app, "appId", "evribex")
        SdkUtils.setStringPreference(app, "user_endpoint", server.baseUrl() + "/user")
        SdkUtils.setStringPreference(app, "creative_studio_endpoint", server.baseUrl() + "/cstudio")
        return SdkCoordinator.getInstance(app)
    }

    /** The coordinator holding the campaigns of the app's user details. */
    private fun withCampaigns(): InAppManager {
        // Waiting on 101 alone is enough here; j47 shows the same fetch also leaves 102, 103, 104
        // and 106 in the map.
        started().fetchUserDetails(true, false, null)
        // The manager is read before its campaigns arrive, so it is expected to exist as soon as
        // the fetch starts. The wait then polls its map.
        val m = c.inAppManager!!
        waitFor { m.campaigns?.containsKey(101L) == true }
        return m
    }

    private fun foreground(): Activity {
        // The tracker holds the activity only through a WeakReference, so callers keep the
        // returned activity to look up the in-app container later.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityTracker.instance.activityRef = WeakReference(activity)
        ActivityTracker.instance.state.set(AppState.FOREGROUND)
        return activity
    }

    /** Logs [event] and waits until the campaign it matched is on the screen. */
    private fun shown(m: InAppManager, event: String, params: JSONObject? = null): InAppMessageView {
        // A true result means only that a campaign matched; the view is attached later, so a
        // caller of matchAndDisplay alone cannot assume anything is on screen.
        assertTrue(m.matchAndDisplay(event, params))
        waitFor { m.currentView?.isAttachedToWindow == true }
        return m.currentView!!
    }

    private fun params(name: String): List<JSONObject> =
        stored(c).filter { it.getString("eventName") == name }.map { it.optJSONObject("parameters") ?: JSONObject() }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // downTime, eventTime and metaState are all 0, and the coordinates are in the view's own
        // frame because the event is dispatched straight to it. The event goes back to its pool
        // once dispatch returns.
        val event = MotionEvent.obtain(0L, 0L, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun j47UserDetailsFeedCampaignsInboxAndExitPush() {
        val m = withCampaigns()
        // the inbox message goes to the inbox, the ended campaign nowhere
        assertEquals(setOf(101L, 102L, 103L, 104L, 106L), m.campaigns!!.keys)
        // Inbox messages are keyed by the string "105", while campaigns are keyed by Long ids.
        assertEquals("Welcome", (InboxMessage.messages["105"] as InboxMessage).title)
        // The "fep" preference is filled after the fetch returns, hence the wait. Only the
        // presence of the exit text is checked.
        waitFor { SdkUtils.getStringPreference(app, "fep").contains("Before you go") }
        // The last request to /user is the one from this fetch. The query itself is passed as the
        // assertion message, so a failure prints it.
        val query = server.requestsTo("/user").last().query
        assertTrue(query, query!!.contains("appId=evribex") && query.contains("inapp=1"))
        // Five identifiers are stored, the same count as the campaigns kept in the map.
        assertEquals(5, JSONArray(SdkUtils.getStringPreference(app, "campaignIdentifier")).length())
        // the icons were fetched ahead of display
        assertTrue(server.requestsTo("/assets/badge.gif").isNotEmpty())
    }

    @Test
    fun j48AMatchingEventShowsTheCampaignOnTheCurrentActivity() {
        val m = withCampaigns()
        val activity = foreground()
        // The category value shoes is what campaign 101 matches; noMatchingCampaignShowsNothing
        // shows that hats does not.
        val view = shown(m, "product_viewed", JSONObject().put("category", "shoes"))
        // The manager's view is the one found under the container id in this activity, so it was
        // added to the foreground activity, not elsewhere.
        assertEquals(view, activity.findViewById<View>(R.id.ua__in_app_container))
        assertEquals(101L, view.message.id)
        assertNotNull(view.floatingView)
        // One display adds exactly one history entry and one notification_displayed event carrying
        // the campaign id.
        assertEquals(1, m.campaigns!![101L]!!.history.size)
        assertEquals(101L, params("notification_displayed").single().getLong("notificationId"))
    }

    @Test
    fun j48AMatchedControlGroupCampaignIsRecordedAsShownWithNoView() {
        val m = withCampaigns()
        val activity = foreground()
        // The event goes through the React Native module rather than matchAndDisplay, so this also
        // covers that entry point reaching the manager.
        RNMinevelModule(BridgeReactContext(app)).logEvent("checkout")
        waitFor { params("notification_displayed").isNotEmpty() }
        // Campaign 104 gets a display event and a history entry, but no container appears. The
        // container check is only meaningful after the event wait above.
        assertEquals(104L, params("notification_displayed").single().getLong("notificationId"))
        assertEquals(1, m.campaigns!![104L]!!.history.size)
        assertNull(activity.findViewById<View>(R.id.ua__in_app_container))
    }

    @Test
    fun j49FloatingBadgeOpensItsMessageOnTapAndGoesWhenDroppedOnDelete() {
        val m = withCampaigns()
        foreground()
        val badge = shown(m, "product_viewed", JSONObject().put("category", "shoes")).floatingView!!.draggableView as ExpandableBadge
        // A down and an up at the same point act as a tap: the badge expands, and one
        // qg_inapp_open event carries 101.
        touch(badge.badgeView, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(badge.badgeView, MotionEvent.ACTION_UP, 5f, 5f)
        assertTrue(badge.expanded)
        assertEquals(101L, params("qg_inapp_open").single().getLong("notificationId"))

        // The second gesture starts at 2000,2000 and ends at the origin. The test expects this
        // drop to remove the view and clear matchedCampaign.
        touch(badge.badgeView, MotionEvent.ACTION_DOWN, 2000f, 2000f)
        touch(badge.badgeView, MotionEvent.ACTION_MOVE, 0f, 0f)
        touch(badge.badgeView, MotionEvent.ACTION_UP, 0f, 0f)
        waitFor { m.currentView == null }
        assertNull(m.matchedCampaign)
    }

    @Test
    fun j50SizedCampaignAnswersItsPageBridge() {
        val m = withCampaigns()
        foreground()
        // cart_viewed matches campaign 103, whose history is checked below, and that campaign is
        // shown through sizedView.
        val layout = shown(m, "cart_viewed").sizedView!!
        // The WebView comes from a static weak cache on InAppLayout. Either !! fails the test if
        // the cache was never set or its view was already collected.
        val webView = InAppLayout.cachedWebView!!.get()!!
        assertEquals("file:///android_asset/layout_small.html", shadowOf(webView).lastLoadedUrl)
        // The interface registered as Android is the page-side bridge. Calling it directly plays
        // the part of the page's script.
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as PageBridge
        // getImageUrl answers with a URI whose path is an existing local file, so the hero image
        // was downloaded to disk first.
        val image = bridge.getImageUrl(server.baseUrl() + "/assets/hero.png")!!
        assertTrue(File(android.net.Uri.parse(image).path!!).exists())

        // The badge becomes visible and the display is recorded only after both callbacks arrive,
        // load first, then setup. toggleExpanded(true) then reveals the WebView.
        bridge.onPageLoaded()
        bridge.onSetupCreativeCompleted()
        waitFor { layout.badge.visibility == View.VISIBLE }
        assertEquals(1, m.campaigns!![103L]!!.history.size)
        layout.toggleExpanded(true)
        assertEquals(View.VISIBLE, webView.visibility)
        // The close event is logged asynchronously. Across the whole test only one open event, for
        // 103, is expected.
        bridge.onClose()
        waitFor { params("qg_inapp_close").isNotEmpty() }
        assertEquals(listOf(103L), params("qg_inapp_open").map { it.getLong("notificationId") })
    }

    @Test
    fun j51HtmlCampaignSendsItsDataThroughTheBridgeAndClosesForGood() {
        val m = withCampaigns()
        foreground()
        val view = shown(m, "app_launched")
        val html = view.htmlView!!
        val webView = InAppView.cachedWebView!!.get()!!
        // The HTML campaign is loaded as data with a base URL, and its text contains the
        // campaign's content.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Today's deals"))
        // This view registers its bridge as aiqMobileSdk, a DeepLinkJsBridge, not under the
        // Android name the other views use.
        val bridge = shadowOf(webView).getJavascriptInterface("aiqMobileSdk") as DeepLinkJsBridge
        // shown and hidden again without the fade, the page takes its close button along
        html.setExpanded(false)
        // The first setExpanded(false) leaves the close button visible, and only the second call
        // hides it.
        assertEquals(View.VISIBLE, html.closeButton.visibility)
        html.setExpanded(false)
        assertEquals(View.GONE, html.closeButton.visibility)
        // The test expects this one call to log deal_opened with campaign set to deals, log
        // notification_clicked, start an activity for the link and close 102 permanently by
        // action.
        bridge.sendData("evribex://deals", "deal_opened", true, true)
        waitFor { m.campaigns!![102L]!!.closedPermanently }
        assertEquals("deals", params("deal_opened").single().getString("campaign"))
        assertEquals(102L, params("notification_clicked").single().getLong("notificationId"))
        // nextStartedActivity reads the intent started from the application context; its data is
        // the link given to sendData.
        assertEquals("evribex://deals", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(html.campaign.closedByAction)
    }

    @Test
    fun j52CreativeStudioPageLoadsItsScriptAndReportsLeads() {
        val m = withCampaigns()
        foreground()
        val view = shown(m, "lead_form").creativeStudioView!!
        val webView = CreativeStudioView.cachedView!!.get()!!
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertTrue(page.baseUrl.startsWith("https://127.0.0.1"))
        assertTrue(page.data.contains("/id/lead-form-1/live.js?aiq_v=2"))

        val bridge = shadowOf(webView).getJavascriptInterface("Android") as WebViewJsBridge
        // A start event for lead-form-1 plus a 300 by 400 window size make the WebView visible at
        // width 300 and show the overlay. After that, campaign 106 has one history entry.
        bridge.onGiosgInteractionEvent(JSONObject().put("type", "interactiondesigner:start").put("interactionId", "lead-form-1").toString())
        bridge.onWindowSize(300, 400)
        waitFor { webView.visibility == View.VISIBLE && webView.windowWidth == 300 }
        assertEquals(View.VISIBLE, view.overlayView!!.visibility)
        assertEquals(1, m.campaigns!![106L]!!.history.size)

        bridge.onGiosgInteractionEvent(JSONObject().put("type", "interactiondesigner:formdata").put("interactionId", "lead-form-1").toString())
        // A formdata event for the same interaction id yields exactly one qg_inapp_lead_gen,
        // tagged creativeStudio and carrying 106.
        val lead = params("qg_inapp_lead_gen").single()
        assertEquals("creativeStudio", lead.getString("leadType"))
        assertEquals(106L, lead.getLong("notificationId"))
        // an event of another interaction is ignored
        bridge.onGiosgInteractionEvent(JSONObject().put("type", "interactiondesigner:formdata").put("interactionId", "other").toString())
        assertEquals(1, params("qg_inapp_lead_gen").size)
    }

    @Test
    fun j53CampaignFollowsTheActivitiesIsClearedAndKeepsItsHistory() {
        val m = withCampaigns()
        foreground()
        shown(m, "product_viewed", JSONObject().put("category", "shoes"))
        // the next activity resumed gets the campaign again
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The tracker is pointed at the new activity before the listener, built with the manager
        // and 1, is told it resumed. The campaign's container then appears there.
        ActivityTracker.instance.activityRef = WeakReference(next)
        ActivityStateListener(m, 1).onActivityResumed(next)
        waitFor { next.findViewById<View>(R.id.ua__in_app_container) != null }

        // a restart reads the stored statistics back
        val stored = InAppManager(app)
        // The JSON copy has its displayHistory emptied, yet the new manager ends with the same
        // history as m. So the history is read back from stored statistics, not from the campaign
        // JSON, and shown is set from them too.
        stored.updateCampaigns(listOf(AppUtils.parseNotification(m.campaigns!![101L]!!.toJson().put("displayHistory", JSONArray()))))
        assertEquals(m.campaigns!![101L]!!.history, stored.campaigns!![101L]!!.history)
        assertTrue(stored.campaigns!![101L]!!.shown)

        // clearCampaigns removes the visible view asynchronously and sets campaigns to null, so
        // the view also leaves the second activity.
        m.clearCampaigns()
        waitFor { m.currentView == null }
        assertNull(m.campaigns)
        assertNull(next.findViewById<View>(R.id.ua__in_app_container))
    }

    @Test
    fun j54AssetsAreDownloadedOnceIntoTheDiskCacheAndDecoded() {
        val url = server.baseUrl() + "/assets/hero.png"
        val downloader = AssetManager.downloader
        // The file lands in minevel_assets under the cache dir. A second call for the same URL
        // returns the same file without another request, and decoding yields a bitmap 32 pixels
        // wide.
        val file = downloader.downloadFile(app, url)!!
        assertEquals(File(app.cacheDir, "minevel_assets"), file.parentFile)
        assertEquals(file, downloader.downloadFile(app, url))
        assertEquals(1, server.requestsTo("/assets/hero.png").size)
        assertEquals(32, downloader.downloadBitmap(app, url, null)!!.width)
    }

    @Test
    fun j19InAppCampaignsAreHiddenAndRemovedFromReactNative() {
        val m = withCampaigns()
        val activity = foreground()
        val module = RNMinevelModule(BridgeReactContext(app))
        // the SDK is ready: its in-app module is the coordinator's storage
        val sdk = SdkManager.INSTANCE
        // pendingStore is global on SdkManager.INSTANCE. The old value is saved and restored in
        // finally, so later tests see it unchanged even when an assertion here fails.
        val before = sdk.pendingStore
        sdk.pendingStore = NotificationStorage(c)
        try {
            hideAndRemove(m, activity, module)
        } finally {
            sdk.pendingStore = before
        }
    }

    private fun hideAndRemove(m: InAppManager, activity: Activity, module: RNMinevelModule) {
        shown(m, "product_viewed", JSONObject().put("category", "shoes"))
        // The promise callbacks do nothing; effects are observed only through the manager.
        module.removeInAppCampaign(PromiseImpl({}, {}))
        waitFor { m.currentView == null }

        module.setInAppCampaignVisible(false, PromiseImpl({}, {}))
        // Hiding clears ready. A match still returns true afterwards, but nothing is added to the
        // activity.
        waitFor { !m.ready }
        assertTrue(m.matchAndDisplay("cart_viewed", null))
        // An absent view gives no condition to wait on, so the main looper is drained twenty times
        // with 20 ms sleeps, about 400 ms in all, before the check.
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(activity.findViewById<View>(R.id.ua__in_app_container))
        module.setInAppCampaignVisible(true, PromiseImpl({}, {}))
        waitFor { m.ready }
    }

    @Test
    fun j60PageScriptsReachTheSdkThroughTheWebViewBridge() {
        started()
        val webView = WebView(foreground())
        // This JsBridge is the compat one, not the PageBridge alias. It reports the app id that
        // started() stored.
        val bridge = JsBridge(webView)
        assertEquals("evribex", bridge.appId)
        // The JSON carries eventName, parameters and a vts number; only the parameters object is
        // checked afterwards.
        bridge.logEvent("""{"eventName":"page_viewed","parameters":{"page":"home"},"vts":12.5}""")
        assertEquals("home", params("page_viewed").single().getString("page"))
        // nativeEcho answers later by evaluating script on the WebView, hence the wait. Valid JSON
        // returns through resolveEcho with the id and the JSON as an escaped string: id 7 with
        // {"a":1} gives resolveEcho("7", "{\"a\":1}").
        bridge.nativeEcho("7", """{"a":1}""")
        waitFor { shadowOf(webView).lastEvaluatedJavascript != null }
        assertEquals("aiqMobileSdk.resolveEcho(\"7\", \"{\\\"a\\\":1}\");", shadowOf(webView).lastEvaluatedJavascript)
        // Text that is not JSON is answered through rejectEcho with its id instead.
        bridge.nativeEcho("8", "not json")
        waitFor { shadowOf(webView).lastEvaluatedJavascript!!.startsWith("aiqMobileSdk.rejectEcho(\"8\"") }
        // malformed input is dropped
        bridge.logEvent("{}")
        assertEquals(1, params("page_viewed").size)
    }

    @Test
    fun noMatchingCampaignShowsNothing() {
        val m = withCampaigns()
        // hats fails the category condition, a null map gives no parameters, and unknown_event
        // matches no campaign.
        assertFalse(m.matchAndDisplay("product_viewed", JSONObject().put("category", "hats")))
        assertFalse(m.matchAndDisplay("product_viewed", null))
        assertFalse(m.matchAndDisplay("unknown_event", JSONObject()))
        // Exactly one inapp_param_missing is logged across the three calls; the test does not tie
        // it to a particular call.
        assertEquals(1, params("inapp_param_missing").size)
        m.clearCampaigns()
        // After clearCampaigns, even app_launched, which shows campaign 102 in j51, matches
        // nothing, and matchedCampaign stays null.
        assertFalse(m.matchAndDisplay("app_launched", null))
        assertNull(m.matchedCampaign)
    }

    @Test
    fun cappedOrExpiredCampaignsAreSkipped() {
        val m = withCampaigns()
        foreground()
        shown(m, "product_viewed", JSONObject().put("category", "shoes"))
        // shown a moment ago: the one-minute display interval holds it back
        assertFalse(m.shouldDisplay("product_viewed", JSONObject().put("category", "shoes"), m.campaigns!![101L]!!))
        // Each variant is a parsed copy of 101 with one change from capped, which allows one
        // display with interval 0. Since 101 was already shown, the cap alone blocks it.
        val capped = AppUtils.parseNotification(m.campaigns!![101L]!!.toJson().put("maxNumTimesToShow", 1).put("msgInterval", 0))
        assertFalse(m.shouldDisplay("product_viewed", JSONObject().put("category", "shoes"), capped))
        // showOnce, closePermanent and an endTime of 1000 each block the copy on their own.
        val once = AppUtils.parseNotification(capped.toJson().put("maxNumTimesToShow", -1).put("showOnce", true))
        assertFalse(m.shouldDisplay("product_viewed", JSONObject().put("category", "shoes"), once))
        val closed = AppUtils.parseNotification(capped.toJson().put("maxNumTimesToShow", -1).put("closePermanent", true))
        assertFalse(m.shouldDisplay("product_viewed", JSONObject().put("category", "shoes"), closed))
        val expired = AppUtils.parseNotification(capped.toJson().put("maxNumTimesToShow", -1).put("endTime", 1000))
        assertFalse(m.shouldDisplay("product_viewed", JSONObject().put("category", "shoes"), expired))
        // With only maxNumTimesToShow set to -1, the copy passes, so -1 lifts the cap.
        assertTrue(m.shouldDisplay("product_viewed", JSONObject().put("category", "shoes"),
            AppUtils.parseNotification(capped.toJson().put("maxNumTimesToShow", -1))))
    }

    @Test
    fun assetDownloadFailureIsReportedAndNothingShows() {
        val m = withCampaigns()
        val activity = foreground()
        // The copy of 101 gets id 201, an icon at /assets/missing.png and its own trigger event,
        // and is added beside the existing campaigns.
        val broken = AppUtils.parseNotification(
            m.campaigns!![101L]!!.toJson().put("notificationId", 201).put("icon", server.baseUrl() + "/assets/missing.png")
                .put("whenCond", JSONObject().put("eventName", "broken_event"))
        )
        m.updateCampaigns(m.campaigns!!.values.toList() + broken)
        // The match still succeeds. The failure is reported afterwards as qg_inapp_failed with
        // reason invalid_campaign_icon, and nothing is added to the activity.
        assertTrue(m.matchAndDisplay("broken_event", null))
        waitFor { params("qg_inapp_failed").isNotEmpty() }
        val failure = params("qg_inapp_failed").single()
        assertEquals(201L, failure.getLong("notificationId"))
        assertEquals("invalid_campaign_icon", failure.getString("reason"))
        assertNull(activity.findViewById<View>(R.id.ua__in_app_container))
    }

    @Test
    fun aCampaignWithNoActivityLeftIsReportedAsFailed() {
        val m = withCampaigns()
        // With no tracked activity, the campaign matched by cart_viewed is reported with reason
        // display_campaign_no_activity, and no view is kept.
        ActivityTracker.instance.activityRef = null
        assertTrue(m.matchAndDisplay("cart_viewed", null))
        waitFor { params("qg_inapp_failed").isNotEmpty() }
        assertEquals("display_campaign_no_activity", params("qg_inapp_failed").single().getString("reason"))
        assertNull(m.currentView)
    }
}
