/*
 * Exposes methods to JavaScript running in a WebView. Calls arrive as JSON strings, are parsed,
 * and are forwarded to SdkCoordinator as events, attributes or recommendation requests. Replies go
 * back as scripts that call aiqMobileSdk resolve or reject functions, and these scripts are passed
 * to the main thread through evaluateScript. Only weak references to the WebView and the
 * application context are held; once the context is collected, most methods return without acting,
 * and appId returns "".
 */
package app.compat.util

import threading.ThreadUtils
import logging.SdkLogger
import ads.tracking.RecommendationCallback
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.text.JsUtils
import bridge.BaseBridge
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class JsBridge(webView: WebView) : BaseBridge() {
    /**
     * Held weakly, so the bridge does not stop the WebView from being collected.
     */
    @JvmField
    val webViewRef: WeakReference<WebView> = WeakReference(webView)
    /**
     * Keeps the application context rather than the WebView's own context, and holds it weakly as
     * well.
     */
    @JvmField
    val contextRef: WeakReference<Context> =
        WeakReference(webView.context.applicationContext)

    val context: Context?
        get() {
            val ctx = contextRef.get()
            if (ctx == null) {
                SdkLogger.info("Context does not existed")
            }
            return ctx
        }

    // Hands the script to the main thread for evaluation.
    fun evaluateScript(script: String) {
        // JavaScript interface calls can arrive off the main thread, so the script is wrapped in a
        // UiRunnable and passed to the main thread.
        ThreadUtils.runOnMainThread(UiRunnable(this, script))
    }

    /**
     * The annotation goes on the getter, so the page sees it as the getter method.
     */
    @get:JavascriptInterface
    val appId: String
        get() {
            // A collected context yields "" rather than null.
            val ctx = contextRef.get() ?: run {
                SdkLogger.info("get app Id but no context")
                return ""
            }

            val value = SdkUtils.getStringPreferenceWithDefault(ctx, "appId", "")
            SdkLogger.info("get app Id: %s", value)
            return value
        }

    @JavascriptInterface
    fun logEvent(arguments: String) {
        // Without a context the call is dropped silently.
        val ctx = context ?: return
        try {
            // A missing "eventName" or malformed JSON throws JSONException, which is only logged;
            // "parameters" is optional and may be null.
            val jsonObject = JSONObject(arguments)
            val eventName = jsonObject.getString("eventName")
            val customParameters = jsonObject.optJSONObject("parameters")

            // Access to the shared bridge is serialized on the BaseBridge class lock.
            synchronized(BaseBridge::class.java) {
                BaseBridge.shared.applyParameters(customParameters)
            }
            // When "vts" is present it is read as a double, for example
            // {"eventName":"buy","vts":12.5} sends 12.5; a non-numeric vts throws and is logged.
            if (!jsonObject.has("vts")) {
                SdkCoordinator.getInstance(ctx).sendEvent(
                    eventName,
                    customParameters,
                    null,
                    null,
                    true,
                )
            } else {
                SdkCoordinator.getInstance(ctx).sendEvent(
                    eventName,
                    customParameters,
                    jsonObject.getDouble("vts"),
                    null,
                    true,
                )
            }
        } catch (e: JSONException) {
            SdkLogger.warn(e, "Log event exception")
        }
    }

    @JavascriptInterface
    fun setCustomKey(arguments: String) {
        val ctx = context ?: return

        try {
            val jsonObject = JSONObject(arguments)
            val key = jsonObject.getString("key")
            // The value can be any JSON type, and a missing "value" throws; setAttribute takes the
            // value first and the key second.
            val value = jsonObject["value"]
            SdkCoordinator.getInstance(ctx).setAttribute(value, key)
        } catch (e: JSONException) {
            SdkLogger.warn(e, "Set custom key exception")
        }
    }

    @JavascriptInterface
    fun nativeGetRecommendationByScenario(calleeId: String, arguments: String) {
        val ctx = context ?: return

        try {
            val jsonObject = JSONObject(arguments)
            val scenarioId = jsonObject.getString("scenarioId")
            val productId = JsUtils.optNonEmptyString("productId", jsonObject)
            val filters = jsonObject.optJSONObject("filter")
            // A missing or non-positive "num" leaves num_items out. For example,
            // {"scenarioId":"s1","num":5} builds {"num_items":5}.
            val itemCount = jsonObject.optInt("num", 0)
            val userId = JsUtils.optNonEmptyString("user_id", jsonObject)
            val requestParameter = JSONObject()
            if (filters != null) {
                requestParameter.put("filter", filters)
            }

            if (itemCount > 0) {
                requestParameter.put("num_items", itemCount)
            }

            if (SdkUtils.isNonEmpty(userId)) {
                requestParameter.put("user_id", userId)
            }
            // The callback carries calleeId so the result can be matched to the JavaScript caller.
            SdkCoordinator.getInstance(ctx).getRecommendation(
                scenarioId,
                productId,
                requestParameter,
                RecommendationCallback(this, calleeId, 3),
            )
        } catch (e: JSONException) {
            // Parse failures are rejected back to the page with the same calleeId and the
            // exception message, both quoted as string literals.
            evaluateScript(
                "aiqMobileSdk.rejectGetRecommendationByScenario(" + jsString(calleeId) + ", " +
                    jsString(e.message) + ");",
            )
        }
    }

    @JavascriptInterface
    fun nativeEcho(calleeId: String, arguments: String) {
        try {
            // Parsing only checks the input; the original string, not a reserialized one, is
            // echoed back.
            JSONObject(arguments)
            evaluateScript(
                "aiqMobileSdk.resolveEcho(" + jsString(calleeId) + ", " +
                    jsString(arguments) + ");",
            )
        } catch (e: JSONException) {
            evaluateScript(
                "aiqMobileSdk.rejectEcho(" + jsString(calleeId) + ", " +
                    jsString(e.message) + ");",
            )
        }
    }

    // Renders a value as a quoted JavaScript string literal.
    private fun jsString(value: String?): String = JSONObject.quote(value.toString())

    companion object {
        const val PROTOCOL_VERSION = 0
    }
}
