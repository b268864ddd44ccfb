/*
 * Checks two paths from Android WebViews into the SDK. In the first, the React Native module
 * resolves a React tag to a view, finds the WebView inside it and attaches the page bridges. In
 * the second, recommendation calls made through those bridges answer by evaluating a resolve or
 * reject script in the same WebView. A custom React context gives the module a UI manager that
 * knows views by tag, overlay() puts the in-app overlay in a window, and awaitScript polls the
 * last evaluated script. The recommendation cases call configureSdk(server) before using a bridge.
 */
package rn

import android.app.Application
import ads.tracking.SponsoredProductsBridge
import android.app.Activity
import android.content.MutableContextWrapper
import android.webkit.WebView
import android.widget.FrameLayout
import app.bridge2.RecommendationBridge
import app.compat.util.JsBridge
import app.inapp.OverlayWebView
import app.sdk.SdkManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.UIManager
import com.minevel.rn.RNWebViewModule
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer

class WebViewJobsTest : SdkTest() {

    /** React Native's UI manager, which lives in its native runtime: here it knows the views by tag. */
    private class HostContext(app: android.app.Application, views: Map<Int, android.view.View>) : BridgeReactContext(app) {
        /**
         * A dynamic proxy implements UIManager: resolveView looks its first argument up as an Int
         * tag in views, so an unknown tag gives null, and every other method returns null.
         */
        private val uiManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UIManager::class.java)) { _, method, args ->
            if (method.name == "resolveView") views[args[0] as Int] else null
        } as UIManager

        /**
         * These two overrides are all that differ from a plain BridgeReactContext, for which the
         * promise is expected to resolve false.
         */
        override fun isBridgeless() = true
        override fun getFabricUIManager() = uiManager
    }

    /** A CreativeStudio overlay as the in-app view shows it, in an activity's window. */
    private fun overlay(): OverlayWebView {
        val overlay = OverlayWebView(MutableContextWrapper(app))
        // The overlay is built on a MutableContextWrapper around the application, then set as an
        // activity's content so it sits in a window before its interface is used.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(overlay)
        return overlay
    }

    /** Runs the main thread until the page got a script containing [text]. */
    private fun awaitScript(webView: WebView, text: String): String? {
        // After the 20 s deadline the last script is returned even if it lacks text, so a caller's
        // !! fails only when nothing was evaluated; otherwise the caller's own assertion fails.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Main-thread work runs before each read so a script posted there can be seen; between
            // reads the thread sleeps 50 ms.
            idleMain()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && script.contains(text)) return script
            Thread.sleep(50)
        }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun j26BridgesAreAttachedToTheWebViewInsideTheTaggedView() {
        val webView = WebView(app)
        // The WebView sits two containers below the view tagged 7, so it is found among the
        // resolved view's descendants, not as the view itself.
        val screen = FrameLayout(app).apply { addView(FrameLayout(app).apply { addView(webView) }) }
        val module = RNWebViewModule(HostContext(app, mapOf(7 to screen, 8 to FrameLayout(app))))
        val attached = JsPromise()
        module.addJavaScriptInterface(7, attached)
        assertEquals(true, attached.await().value)
        assertTrue(shadowOf(webView).getJavascriptInterface("aiqMobileSdkNative") is JsBridge)
        assertTrue(shadowOf(webView).getJavascriptInterface("rmnMobileSdkNative") is SponsoredProductsBridge)
        // a tag whose view holds no WebView, and a context without a UI manager, resolve false
        val none = JsPromise()
        module.addJavaScriptInterface(8, none)
        assertEquals(false, none.await().value)
        val noUi = JsPromise()
        RNWebViewModule(BridgeReactContext(app)).addJavaScriptInterface(7, noUi)
        assertEquals(false, noUi.await().value)
    }

    @Test
    fun j76PagesGetRecommendationsByScenarioFromTheEndpoint() {
        configureSdk(server)
        val webView = WebView(app)
        val bridge = JsBridge(webView)
        // The options are a JSON string: scenario home, product p100, num 1. The callback id c1
        // comes back as the first argument of the resolve call.
        bridge.nativeGetRecommendationByScenario("c1", "{\"scenarioId\":\"home\",\"productId\":\"p100\",\"num\":1}")
        val script = awaitScript(webView, "GetRecommendationByScenario")!!
        // The resolve call quotes the id in backticks. p200 must be present and p300 absent, one
        // product as num asks.
        assertTrue(script, script.startsWith("aiqMobileSdk.resolveGetRecommendationByScenario(`c1`") && script.contains("p200"))
        assertTrue(!script.contains("p300"))

        // CreativeStudio pages ask through the MinevelSdk interface of their overlay
        val overlay = overlay()
        val creative = shadowOf(overlay).getJavascriptInterface("MinevelSdk") as RecommendationBridge
        creative.getRecommendationByScenario("p-1", "{\"scenarioId\":\"home\"}")
        // The overlay's interface answers through MinevelSdk.resolve with the id in double quotes,
        // unlike the backtick form of JsBridge.
        assertTrue(awaitScript(overlay, "MinevelSdk.")!!.startsWith("MinevelSdk.resolve(\"p-1\""))
    }

    @Test
    fun malformedOptionsUnknownScenarioAndBackendDownRejectInThePage() {
        configureSdk(server)
        val webView = WebView(app)
        val bridge = JsBridge(webView)
        bridge.nativeGetRecommendationByScenario("c2", "{\"num\":3}")
        // Options without a scenarioId are rejected with the id in double quotes, while the
        // unknown scenario below is rejected in backticks with a fixed message.
        assertTrue(awaitScript(webView, "reject")!!.startsWith("aiqMobileSdk.rejectGetRecommendationByScenario(\"c2\""))
        bridge.nativeGetRecommendationByScenario("c3", "{\"scenarioId\":\"nope\"}")
        assertEquals(
            "aiqMobileSdk.rejectGetRecommendationByScenario(`c3`, `Error getting recommendations`);",
            awaitScript(webView, "`c3`")
        )

        val overlay = overlay()
        val creative = shadowOf(overlay).getJavascriptInterface("MinevelSdk") as RecommendationBridge
        creative.getRecommendationByScenario("p-2", "not json")
        // Text that is not JSON is rejected with single quotes and the message No options.
        assertEquals("MinevelSdk.reject('p-2', 'No options')", awaitScript(overlay, "p-2"))
        // With the backend closed, a valid request fails and is rejected with a double-quoted id.
        server.close()
        creative.getRecommendationByScenario("p-3", "{\"scenarioId\":\"home\"}")
        assertTrue(awaitScript(overlay, "p-3")!!.startsWith("MinevelSdk.reject(\"p-3\""))
    }
}
