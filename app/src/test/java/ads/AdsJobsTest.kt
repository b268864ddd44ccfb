/*
 * Tests RNRmnModule against BackendServer and the AdServer on top of it. Ad requests must settle
 * their JS promises with placements or with error codes. Clicks, impressions and sales must reach
 * the server as ad events, and failed events are stored, then resent. A zero marketplace in the
 * stored config must swap in the empty implementation. Before each test the SDK is reset and
 * configured and a new module is built on the test application; after each test the server is
 * closed. Tests that log events first call eventsReady, because the event store gets its bridge on
 * a worker.
 */
package ads

import ads.tracking.NoOpAdListener
import ads.tracking.SponsoredAdsClient
import ads.tracking.SponsoredProductsBridge
import android.app.Application
import android.webkit.WebView
import app.compat.util.SdkUtils
import bridge.BaseBridge
import app.sdk.SdkManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.minevel.rn.RNRmnModule
import core.AdsSdk
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rmnimpl.EmptyRmn
import rmnimpl.RmnSdk
import rn.JsPromise
import rn.configureSdk
import rn.idleMain
import rn.waitFor
import rn.resetSdk
import stubs.AdServer
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {
    private val server = BackendServer()
    private val ads = AdServer(server)
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var module: RNRmnModule

    @Before
    fun start() {
        // Each test starts from EmptyRmn; configureSdk is what installs the RmnSdk with
        // marketplace 7 that the tests rely on.
        SdkManager.INSTANCE.rmn = EmptyRmn()
        resetSdk(server)
        configureSdk(server)
        module = RNRmnModule(BridgeReactContext(app))
    }

    @After
    fun stop() = server.close()

    /**
     * The cast throws if rmn is still EmptyRmn, so this only works after configureSdk has run.
     */
    private fun client() = (SdkManager.INSTANCE.rmn as RmnSdk).client

    /** Waits until the ads client's event store has its bridge (set on its worker). */
    private fun eventsReady(): SponsoredAdsClient {
        val client = client()
        // Polls until the bridge is set; the event tests assume nothing gets sent before this
        // holds.
        waitFor { client.checkoutTracker.bridge != null }
        return client
    }

    /**
     * The ad map the logging calls take; misc is built from the id, so ad("pa-1") carries misc
     * "m-pa-1".
     */
    private fun ad(id: String) = JavaOnlyMap.of("adId", id, "advertiserId", "adv-1", "campaignId", 41, "productId", "p-100", "misc", "m-$id", "position", 1)

    /**
     * Reads ads[] of the first placement in the resolved value; a different shape fails the test
     * through the !! checks.
     */
    private fun adsOf(promise: JsPromise) = (promise.value as ReadableMap).getArray("placements")!!.getMap(0)!!.getArray("ads")!!

    /**
     * After setup the client uses marketplace 7 and is the AdsSdk listener. Storing marketPlaceId
     * 0 and configuring again drops both: rmn becomes EmptyRmn, the listener becomes
     * NoOpAdListener, and the old client's queue is shut down.
     */
    @Test
    fun j61RmnConfigSetsUpTheClientAndAZeroMarketplaceFallsBack() {
        val rmn = SdkManager.INSTANCE.rmn as RmnSdk
        assertEquals(7, rmn.marketPlaceId)
        assertTrue(AdsSdk.holder.get().listener is SponsoredAdsClient)
        // configureRmn reads the rmn_config preference again, so rewriting it is enough to change
        // the marketplace.
        SdkUtils.setStringPreference(app, "rmn_config", JSONObject().put("marketPlaceId", 0).toString())
        SdkManager.INSTANCE.configureRmn(app)
        assertTrue(SdkManager.INSTANCE.rmn is EmptyRmn)
        assertTrue(AdsSdk.holder.get().listener is NoOpAdListener)
        // The shutdown is only seen by polling, so the test waits for it.
        waitFor { rmn.queue.isShutdown }
    }

    @Test
    fun j23BannersProductAdsAndSearchedAdsSettleThePromises() {
        // Asking for 2 ads on placement 101 gives exactly two, the first with ad_id "ban-1".
        val banners = JsPromise().also { module.getBannerAds(101, 2, it) }.await()
        assertEquals("ban-1", adsOf(banners).getMap(0)!!.getString("ad_id"))
        assertEquals(2, adsOf(banners).size())
        val products = JavaOnlyArray.of(JavaOnlyMap.of("productId", "p-9", "productCategories", JavaOnlyArray.of("Home", "Kitchen")))
        // The category request, with one product in two categories, gives pa-1 and pa-2 in that
        // order.
        val byCategory = JsPromise().also { module.getProductAds("kitchen", 201, 5, products, it) }.await()
        assertEquals(listOf("pa-1", "pa-2"), (0 until adsOf(byCategory).size()).map { adsOf(byCategory).getMap(it)!!.getString("ad_id") })
        val searched = JsPromise().also { module.searchProductAds("knife", 201, 5, JavaOnlyArray(), it) }.await()
        assertEquals(1, adsOf(searched).size())
        // The search went out last, so the last ad request is its body. It carries marketplace 7,
        // the term and the user id as a string.
        val sent = ads.adRequests.last()
        assertEquals(7, sent.getInt("marketplace_id"))
        assertEquals("knife", sent.getString("search"))
        assertEquals(SdkUtils.getUserId(app).toString(), sent.getJSONObject("customer").getString("customer_id"))
    }

    @Test
    fun j24AdClicksAndImpressionsAreSentAsAdEvents() {
        // Without this wait, an event could be logged before the store has its bridge.
        eventsReady()
        JsPromise().also { module.logProductAdClicked(ad("pa-1"), 1, "req-1", it) }.await()
        JsPromise().also { module.logProductAdsImpression(JavaOnlyArray.of(ad("pa-2")), 201, "req-2", it) }.await()
        waitFor { ads.events.isNotEmpty() }
        // Index 0 is the click because it was logged before the impression.
        val click = ads.events[0]
        assertEquals("click", click.getString("event_type"))
        assertEquals("pa-1", click.getString("ad_id"))
        assertEquals(7, click.getInt("marketplace_id"))
    }

    @Test
    fun j25SalesAreSentWithTheirItems() {
        eventsReady()
        // 2 × 19.5 is the 39 passed as the order total. The empty advertiserId is expected to be
        // left out of the item.
        val items = JavaOnlyArray.of(JavaOnlyMap.of("productId", "p-100", "quantity", 2, "unitPrice", 19.5, "brand", "Acme", "advertiserId", ""))
        JsPromise().also { module.logProductSales("order-1", "EUR", 39f, items, it) }.await()
        waitFor { ads.events.any { it.getString("event_type") == "sale" } }
        val sale = ads.events.first { it.getString("event_type") == "sale" }
        assertEquals("order-1", sale.getString("order_id"))
        val item = sale.getJSONArray("sales").getJSONObject(0)
        assertEquals(2, item.getInt("quantity"))
        assertEquals("Acme", item.getString("brand"))
        assertTrue(!item.has("advertiser_id"))
    }

    @Test
    fun j62WebViewBridgeResolvesBannersAndSendsImpressions() {
        eventsReady()
        val webView = WebView(app)
        // The bridge stays referenced while the GC runs, so its registered parameter processor
        // must still work afterwards.
        val bridge = SponsoredProductsBridge(webView)
        // the bridge keeps its event parameter processor alive
        System.gc()
        val params = JSONObject().put("user_agent", "")
        BaseBridge.shared.applyParameters(params)
        // applyParameters changes the JSONObject in place, so the assertion reads the same object.
        assertTrue(params.getString("user_agent").contains("sdk_version"))
        bridge.getBanners("p1", 101, 1)
        // getBanners answers by evaluating JavaScript that calls resolveGetBanners with the
        // placement id quoted.
        waitFor { shadowOf(webView).lastEvaluatedJavascript?.contains("resolveGetBanners") == true }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("\"p1\""))
        bridge.logProductAdImpression("trk-1", "x-1")
        waitFor { ads.events.any { it.getString("event_type") == "impression" } }
        assertEquals("trk-1", ads.events.first { it.getString("event_type") == "impression" }.getString("ad_id"))
    }

    @Test
    fun j63FailedAdEventsAreStoredResentAndDeleted() {
        val client = eventsReady()
        // A 503 on the events path makes the click fail, so it goes to the sink instead of being
        // lost.
        server.answer(AdServer.EVENTS_PATH, 503, "{}")
        JsPromise().also { module.logProductAdClicked(ad("pa-1"), 1, "req-1", it) }.await()
        waitFor { client.checkoutTracker.sink.loadEvents(app).size == 1 }
        server.answer(AdServer.EVENTS_PATH, 200, "{\"success\":true}")
        // Resending the stored event with the server answering success empties the sink. The two
        // requests are the failed one and the resend.
        client.checkoutTracker.sendUnsentEvents(app)
        waitFor { client.checkoutTracker.sink.loadEvents(app).isEmpty() }
        assertEquals(2, server.requestsTo(AdServer.EVENTS_PATH).size)
    }

    @Test
    fun adRequestErrorsRejectThePromises() {
        // the ads SDK not initialised
        SdkManager.INSTANCE.rmn = EmptyRmn()
        // With EmptyRmn in place, calls reject with the code ModuleNotInitialized.
        val notReady = JsPromise().also { module.getBannerAds(101, 2, it) }.await()
        assertEquals("ModuleNotInitialized", notReady.code)
        // a marketplace the ad service does not know: 404
        SdkUtils.setStringPreference(app, "rmn_config", JSONObject(SdkUtils.getStringPreference(app, "rmn_config")).put("marketPlaceId", 9).toString())
        SdkManager.INSTANCE.configureRmn(app)
        assertEquals("NotFound", JsPromise().also { module.getProductAds("kitchen", 201, 5, JavaOnlyArray(), it) }.await().code)
        // a bad response
        server.answer(AdServer.ADS_PATH, 200, "not json")
        // Body "not json" with status 200 is still rejected; only a non-null code is checked.
        assertTrue(JsPromise().also { module.getBannerAds(101, 2, it) }.await().code != null)
        // the endpoint down
        server.close()
        // After the server is closed the request cannot connect, and the promise is still
        // rejected.
        assertTrue(JsPromise().also { module.searchProductAds("pan", 201, 5, JavaOnlyArray(), it) }.await().code != null)
    }
}
