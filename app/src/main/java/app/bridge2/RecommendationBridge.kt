/*
 * Lets page script in an overlay web view request recommendations for a scenario and settles the
 * page's promise by its id. A null or unparsable options string rejects the promise with 'No
 * options'. Otherwise the request goes to the SDK's pending store with a callback bound to the web
 * view and promise id, and any exception while starting it also rejects the promise.
 */
package app.bridge2

import tasks.ClickTask
import callbacks.ResultCallback
import app.compat.util.RecommendationCallback
import threading.ThreadUtils
import logging.SdkLogger
import app.inbox.WorkScheduler
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.sdk.SdkManager as SdkCore
import org.json.JSONObject
import app.inapp.OverlayWebView
import java.lang.ref.WeakReference

internal class RecommendationBridge(webView: OverlayWebView) {

    /**
     * Held weakly so the bridge does not keep the web view alive; once it is collected, calls
     * return with no reply to the page.
     */
    val webViewRef = WeakReference(webView)

    @JavascriptInterface
    fun getRecommendationByScenario(promiseId: String, optionsString: String?) {
        SdkLogger.debug("getRecommendationByScenario: %s, %s", promiseId, optionsString)
        val webView: WebView = webViewRef.get() ?: return

        val options = optionsString?.let {
            try {
                JSONObject(it)
            } catch (t: Throwable) {
                SdkLogger.error(t, "parse options failed")
                null
            }
        }

        if (options == null) {
            val script = "MinevelSdk.reject('" + escapeJsString(promiseId) + "', 'No options')"
            ThreadUtils.post(ClickTask(20, webView, script))
        } else {
            try {
                WorkScheduler.conditionEvaluator.prepare(webView.context)
                SdkCore.holder.current()
                    .pendingStore
                    .fetchByScenario(
                        options.optString("scenarioId"),
                        options,
                        RecommendationCallback(ResultCallback(7, webView, promiseId))
                    )
            } catch (t: Throwable) {
                SdkLogger.error(t, "failed to get recommendation")
                // Escape the message so it stays inside the single-quoted JS string literal
                val message = t.message?.let { escapeJsString(it) }
                val script = "MinevelSdk.reject('" + escapeJsString(promiseId) + "', '" + message + "')"
                ThreadUtils.post(ClickTask(20, webView, script))
            }
        }
    }

    /**
     * Backslashes are replaced first so the backslashes added for later characters are not doubled
     * again; for example a'b becomes a\'b.
     */
    private fun escapeJsString(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }
}
