/*
 * Drives the SDK's screen tracker and its CymeNiaController against a local backend and a local
 * socket server. The socket server's URL is handed to the backend at construction, so the fetched
 * config points the controller's socket there. unconfigured() empties the tracker and its four
 * pending queues, and also runs after each case. configured() resets and configures the SDK and
 * waits until a controller exists. The cases cover queuing before configuration and replay after
 * it, the choice of current page, and the WebView bridge's page, emit and conversion messages.
 * They also cover visibility batches, the reset-session broadcast, a malformed socket reply and
 * reconnecting after the socket server restarts.
 */
package tracking

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import android.widget.ScrollView
import app.cymenia.CymeNiaController
import app.cymenia.CymeNiaResetReceiver
import app.cymenia.DispatchListener
import app.cymenia.WebBridge
import app.dispatch3.DispatchRunnable
import app.events.ViewEvent
import app.compat.util.SdkUtils
import app.sdk.SdkManager
import logging.SdkLogger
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
import rn.waitFor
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
    /**
     * A getter, so each use reads the tracker from SdkManager.INSTANCE afresh instead of keeping
     * the object seen at construction.
     */
    private val tracker get() = SdkManager.INSTANCE.tracker

    init {
        // Set once at construction; the reconnect case starts its new socket server on the same
        // port instead of changing this.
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

    /** Configures the SDK and waits until the configure task has set the tracker up. */
    private fun configured(): CymeNiaController {
        resetSdk(server)
        configureSdk(server)
        // runCatching turns any exception on the way to the reset receiver, including the !! on a
        // null controller, into not ready yet, so waitFor keeps polling.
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
        val fragment = androidx.fragment.app.Fragment()
        tracker.startLogging(activity)
        tracker.startLogging(fragment)
        idleMain()
        // Before configuration, startLogging only queues: the activity and the support fragment
        // become keys of the pending maps.
        assertTrue(tracker.pendingActivities.containsKey(activity) && tracker.pendingSupportFragments.containsKey(fragment))
        val c = configured()
        assertEquals(socket.url(), c.socket.socketHost)
        assertEquals("local-key", c.socket.apiKey)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is CymeNiaResetReceiver })
        // Once the queued screens are replayed, the fragment, logged after the activity, is
        // expected as the current target.
        waitFor { c.currentTarget?.target === fragment }
        // The cache keeps the current target's hashCode under cymeNiaCurrentPage, in its value
        // field.
        assertEquals(c.currentTarget.hashCode(), c.cymeNiaCacheStorage.getJSONObject("cymeNiaCurrentPage")!!.getInt("value"))
        assertTrue(tracker.pendingActivities.isEmpty() && tracker.pendingSupportFragments.isEmpty())
        waitFor { c.socket.connected }
        assertEquals("local-key", socket.apiKeys.last())
        // a changed config resets and configures again, replaying nothing already replayed
        SdkUtils.setStringPreference(app, "cymenia_config", JSONObject(SdkUtils.getStringPreference(app, "cymenia_config", null)).put("apiKey", "key-2").toString())
        SdkManager.INSTANCE.configureCymeNia(app)
        waitFor { runCatching { tracker.controller!!.resetReceiver; tracker.controller!!.socket.apiKey == "key-2" }.getOrDefault(false) }
        idleMain()
        // The first replay emptied the pending queues, so the reconfigured controller has no
        // current target.
        assertNull(tracker.controller!!.currentTarget)
    }

    @Test
    fun j65ScreensOfActivitiesFragmentsAndScrollViewsAreTracked() {
        val c = configured()
        val activity = activity()
        fun tracked(target: Any, start: () -> Unit) {
            start()
            idleMain()
            // For every overload the current target is the activity or fragment itself, also when
            // a ScrollView is passed with it.
            assertSame(target, c.currentTarget!!.target)
        }
        tracked(activity) { tracker.startLogging(activity) }
        val support = androidx.fragment.app.Fragment()
        tracked(support) { tracker.startLogging(support) }
        val framework = android.app.Fragment()
        tracked(framework) { tracker.startLogging(framework) }
        tracked(activity) { tracker.startLogging(activity, ScrollView(app)) }
        tracked(support) { tracker.startLogging(support, ScrollView(app)) }
        tracked(framework) { tracker.startLogging(framework, ScrollView(app)) }
        assertEquals(c.currentTarget.hashCode(), c.cymeNiaCacheStorage.getJSONObject("cymeNiaCurrentPage")!!.getInt("value"))
        waitFor { c.socket.connected }
    }

    @Test
    fun j66j67WebPageInitsTheSessionAndEmitsAndConversionsReachTheServer() {
        val logged = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Every log message is collected so the ping and pong lines can be found; the output is
        // removed and the level set back to INFO at the end.
        val output = SdkLogger.Output { _, _, msg, _ -> logged.add(msg) }
        SdkLogger.setLevel(Log.DEBUG)
        SdkLogger.outputs.add(output)
        val c = configured()
        val webView = webViewIn(activity())
        tracker.startLogging(webView)
        idleMain()
        val bridge = shadowOf(webView).getJavascriptInterface("CymeNiaMobileSDK") as WebBridge
        val page = JSONObject().put("page_types", JSONArray().put("home")).put("url", "https://shop.test/").put("is_login", true)
        // The page message carries an id and its page data as a JSON string, whose page_types and
        // url reappear in the socket's init event.
        bridge.page(JSONObject().put("id", "pg1").put("data", page.toString()).toString())
        waitFor { socket.events("init").isNotEmpty() }
        @Suppress("UNCHECKED_CAST")
        val init = socket.events("init")[0].data as Map<String, Any?>
        assertEquals(listOf("home"), init["page_types"])
        assertEquals("https://shop.test/", init["url"])
        // the reply's ids are cached and the page gets the reply back
        waitFor { c.cymeNiaCacheStorage.getString("cymeNiaUuid") != null }
        // The reply reaches the page as a javascript: URL that evaluates a base64-decoded script.
        // A change of the last loaded URL is how the ack below is detected.
        waitFor { shadowOf(webView).lastLoadedUrl?.startsWith("javascript: eval(atob(") == true }
        waitFor { socket.events("minevel_id").isNotEmpty() }
        // an emit with an id gets its ack back in the page; a conversion reaches the server
        val loaded = shadowOf(webView).lastLoadedUrl
        // The emit's data is itself a JSON string; with the id e1 the page gets an answer, seen as
        // a new last loaded URL.
        bridge.emit(JSONObject().put("id", "e1").put("event", "cart_button_click").put("data", "{\"n\":1}").toString())
        waitFor { socket.events("cart_button_click").isNotEmpty() && shadowOf(webView).lastLoadedUrl != loaded }
        bridge.conversion(JSONObject().put("data", JSONObject().put("order", "o1").toString()).toString())
        waitFor { socket.events("conversion").isNotEmpty() }
        assertEquals("o1", (socket.events("conversion")[0].data as Map<*, *>)["order"])
        // the server's heartbeat: its ping and the pong that answers it are logged
        waitFor { logged.any { it.startsWith("ping") } && logged.any { it.startsWith("pong") } }
        SdkLogger.outputs.remove(output)
        SdkLogger.setLevel(Log.INFO)
    }

    @Test
    fun j68CartActionIsEmitted() {
        configured()
        tracker.startLogging(activity())
        tracker.logAction(ViewEvent.CART)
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
        c.cymeNiaCacheStorage.save(7200, "cymeNiaUsid", "us1")
        c.cymeNiaCacheStorage.save(7200, "cymeNiaSid", "s1")
        // A timer extra of 30 rewrites the usid's expiry to at most 30 000 ms from now, while the
        // sid keeps its value.
        CymeNiaResetReceiver().onReceive(app, Intent("com.minevel.cymenia.RESET_SESSION").putExtra("timer", 30))
        val expiry = c.cymeNiaCacheStorage.getJSONObject("cymeNiaUsid")!!.getLong("expiry")
        assertTrue(expiry <= System.currentTimeMillis() + 30_000)
        assertEquals("s1", c.cymeNiaCacheStorage.getString("cymeNiaSid"))
        // Without the extra, both the usid and the sid are removed.
        CymeNiaResetReceiver().onReceive(app, Intent("com.minevel.cymenia.RESET_SESSION"))
        assertNull(c.cymeNiaCacheStorage.getString("cymeNiaUsid"))
        assertNull(c.cymeNiaCacheStorage.getString("cymeNiaSid"))
    }

    @Test
    fun trackingBeforeConfigureIsQueuedAndSendsNothing() {
        unconfigured()
        val activity = activity()
        // Before configuration these runnables only queue: the activity goes into
        // pendingActivities and CART into pendingActions.
        DispatchRunnable(7, tracker, activity).run()
        DispatchRunnable(11, tracker, ViewEvent.CART).run()
        assertEquals(listOf<Any>(ViewEvent.CART), tracker.pendingActions)
        assertTrue(tracker.pendingActivities.containsKey(activity))
        Thread.sleep(500)
        // After half a second, no client has connected and nothing has been received, so nothing
        // was sent while unconfigured.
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
        // A reply holding only a uuid is handled as malformed: no uuid is cached and the pending
        // page listener stays, yet the pending conversion is still cleared and sent.
        DispatchListener(0, c.socket, c.socketListener).call(JSONObject().put("uuid", "u1"))
        assertNull(c.cymeNiaCacheStorage.getString("cymeNiaUuid"))
        assertSame(pending, c.pendingListener)
        assertNull(c.socket.pendingConversion)
        waitFor { socket.events("conversion").isNotEmpty() }
    }

    @Test
    fun socketDownThenBackReconnects() {
        val c = configured()
        DispatchRunnable(7, tracker, activity()).run()
        waitFor { c.socket.connected }
        // The port is kept so the new server listens at the address the controller already uses.
        val port = socket.port()
        socket.close()
        waitFor { !c.socket.connected }
        assertFalse(c.socket.connected)
        socket = SocketServer(port)
        waitFor(30) { c.socket.connected }
        assertFalse(c.socket.isConnecting)
    }
}
