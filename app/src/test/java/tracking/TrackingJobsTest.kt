package tracking

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.webkit.WebView
import android.widget.ScrollView
import app.cymenia.CymeNiaController
import app.cymenia.CymeNiaResetReceiver
import app.cymenia.DispatchListener
import app.cymenia.WebBridge
import app.dispatch.TaskDispatcher
import app.dispatch3.DispatchRunnable
import app.events.ViewEvent
import app.sdk.SdkManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rn.configureSdk
import rn.idleMain
import rn.resetSdk
import runtime.ActivityTracker
import runtime.AppState
import stubs.BackendServer
import stubs.SocketServer

@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {
    private val server = BackendServer()
    private var socket = SocketServer()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val tracker get() = SdkManager.INSTANCE.tracker

    init {
        server.socketHost = socket.url()
    }

    /** The tracker not configured, with nothing queued by an earlier test. */
    private fun unconfigured() {
        tracker.reset()
        tracker.pendingActivities.clear()
        tracker.pendingSupportFragments.clear()
        tracker.pendingFragments.clear()
        tracker.pendingActions.clear()
    }

    @After
    fun stop() {
        unconfigured()
        socket.close()
        server.close()
    }

    private fun waitFor(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            idleMain()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /** Configures the SDK and waits until the configure task has set the tracker up. */
    private fun configured(): CymeNiaController {
        resetSdk(server)
        configureSdk(server)
        waitFor { runCatching { tracker.controller!!.resetReceiver }.isSuccess }
        idleMain()
        return tracker.controller!!
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun webViewIn(activity: Activity) = WebView(activity).also {
        it.settings.javaScriptEnabled = true
        it.settings.domStorageEnabled = true
        it.settings.databaseEnabled = true
        activity.setContentView(it)
    }

    @Test
    fun j64ConfigureSetsUpTheTrackerAndReplaysQueuedScreens() {
        unconfigured()
        val activity = activity()
        DispatchRunnable(7, tracker, activity).run()
        assertTrue(tracker.pendingActivities.containsKey(activity))
        val c = configured()
        assertEquals(socket.url(), c.socket.socketHost)
        assertEquals("local-key", c.socket.apiKey)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is CymeNiaResetReceiver })
        waitFor { c.currentTarget?.target === activity }
        assertTrue(tracker.pendingActivities.isEmpty())
        waitFor { c.socket.connected }
        assertEquals("local-key", socket.apiKeys.last())
    }

    @Test
    fun j65ScreensOfActivitiesFragmentsAndScrollViewsAreTracked() {
        val c = configured()
        val activity = activity()
        DispatchRunnable(7, tracker, activity).run()
        assertSame(activity, c.currentTarget!!.target)
        val support = androidx.fragment.app.Fragment()
        DispatchRunnable(8, tracker, support).run()
        assertSame(support, c.currentTarget!!.target)
        val framework = android.app.Fragment()
        DispatchRunnable(10, tracker, framework).run()
        assertSame(framework, c.currentTarget!!.target)
        TaskDispatcher(tracker, activity, ScrollView(app), 22).run()
        assertSame(activity, c.currentTarget!!.target)
        assertEquals(c.currentTarget.hashCode(), c.cacheStorage.getJSONObject("cymeNiaCurrentPage")!!.getInt("value"))
        waitFor { c.socket.connected }
    }

    @Test
    fun j66j67WebPageInitsTheSessionAndEmitsAndConversionsReachTheServer() {
        val c = configured()
        val webView = webViewIn(activity())
        DispatchRunnable(9, tracker, webView).run()
        idleMain()
        val bridge = shadowOf(webView).getJavascriptInterface("CymeNiaMobileSDK") as WebBridge
        val page = JSONObject().put("page_types", JSONArray().put("home")).put("url", "https://shop.test/").put("is_login", true)
        bridge.page(JSONObject().put("id", "pg1").put("data", page.toString()).toString())
        waitFor { socket.events("init").isNotEmpty() }
        @Suppress("UNCHECKED_CAST")
        val init = socket.events("init")[0].data as Map<String, Any?>
        assertEquals(listOf("home"), init["page_types"])
        assertEquals("https://shop.test/", init["url"])
        // the reply's ids are cached and the page gets the reply back
        waitFor { c.cacheStorage.getString("cymeNiaUuid") != null }
        waitFor { shadowOf(webView).lastLoadedUrl?.startsWith("javascript: eval(atob(") == true }
        waitFor { socket.events("minevel_id").isNotEmpty() }
        // an emit with an id gets its ack back in the page; a conversion reaches the server
        val loaded = shadowOf(webView).lastLoadedUrl
        bridge.emit(JSONObject().put("id", "e1").put("event", "cart_button_click").put("data", "{\"n\":1}").toString())
        waitFor { socket.events("cart_button_click").isNotEmpty() && shadowOf(webView).lastLoadedUrl != loaded }
        bridge.conversion(JSONObject().put("data", JSONObject().put("order", "o1").toString()).toString())
        waitFor { socket.events("conversion").isNotEmpty() }
        assertEquals("o1", (socket.events("conversion")[0].data as Map<*, *>)["order"])
    }

    @Test
    fun j68CartActionIsEmitted() {
        configured()
        DispatchRunnable(7, tracker, activity()).run()
        DispatchRunnable(11, tracker, ViewEvent.CART).run()
        waitFor { socket.events("cart_button_click").isNotEmpty() }
    }

    @Test
    fun j69VisibilityChangesAreSentAsABehaviourBatchOnBackground() {
        val c = configured()
        DispatchRunnable(7, tracker, activity()).run()
        waitFor { c.socket.connected }
        ActivityTracker.updateState(ActivityTracker.instance, AppState.FOREGROUND)
        ActivityTracker.updateState(ActivityTracker.instance, AppState.BACKGROUND)
        // configure already sent the state it found; the batch of this change ends visible, hidden
        fun values(e: SocketServer.Event) = (e.data as List<*>).map { (it as Map<*, *>)["value"] }
        waitFor { socket.events("user_behavior").any { "visible" in values(it) } }
        val batch = values(socket.events("user_behavior").first { "visible" in values(it) })
        assertEquals(listOf("visible", "hidden"), batch.takeLast(2))
    }

    @Test
    fun j70ResetSessionBroadcastRewritesTheSessionExpiry() {
        val c = configured()
        c.cacheStorage.save(7200, "cymeNiaUsid", "us1")
        c.cacheStorage.save(7200, "cymeNiaSid", "s1")
        CymeNiaResetReceiver().onReceive(app, Intent("com.minevel.cymenia.RESET_SESSION").putExtra("timer", 30))
        val expiry = c.cacheStorage.getJSONObject("cymeNiaUsid")!!.getLong("expiresAt")
        assertTrue(expiry <= System.currentTimeMillis() + 30_000)
        assertEquals("s1", c.cacheStorage.getString("cymeNiaSid"))
        CymeNiaResetReceiver().onReceive(app, Intent("com.minevel.cymenia.RESET_SESSION"))
        assertNull(c.cacheStorage.getString("cymeNiaUsid"))
        assertNull(c.cacheStorage.getString("cymeNiaSid"))
    }

    @Test
    fun trackingBeforeConfigureIsQueuedAndSendsNothing() {
        unconfigured()
        val activity = activity()
        DispatchRunnable(7, tracker, activity).run()
        DispatchRunnable(11, tracker, ViewEvent.CART).run()
        assertEquals(listOf<Any>(ViewEvent.CART), tracker.pendingActions)
        assertTrue(tracker.pendingActivities.containsKey(activity))
        Thread.sleep(500)
        assertEquals(0, socket.clientCount())
        assertTrue(socket.received.isEmpty())
    }

    @Test
    fun malformedReplyCachesNoIdsKeepsThePendingListenerAndFlushesTheConversion() {
        val c = configured()
        DispatchRunnable(7, tracker, activity()).run()
        waitFor { c.socket.connected }
        val pending = DispatchListener(1, c.webViewBridge, JSONObject().put("id", "pg"))
        c.pendingListener = pending
        c.socket.pendingConversion = JSONObject().put("order", "o2")
        DispatchListener(0, c.socket, c.socketListener).call(JSONObject().put("uuid", "u1"))
        assertNull(c.cacheStorage.getString("cymeNiaUuid"))
        assertSame(pending, c.pendingListener)
        assertNull(c.socket.pendingConversion)
        waitFor { socket.events("conversion").isNotEmpty() }
    }

    @Test
    fun socketDownThenBackReconnects() {
        val c = configured()
        DispatchRunnable(7, tracker, activity()).run()
        waitFor { c.socket.connected }
        val port = socket.port()
        socket.close()
        waitFor { !c.socket.connected }
        assertFalse(c.socket.connected)
        socket = SocketServer(port)
        waitFor(30) { c.socket.connected }
        assertFalse(c.socket.isConnecting)
    }
}
