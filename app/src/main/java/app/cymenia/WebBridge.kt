/*
 * Exposes conversion, emit and page to JavaScript in a web view. Each parses a JSON string and
 * passes the work to the controller. Replies go back through dispatchToWeb, which builds a
 * __zc.socket.dispatch call and posts it to the web view. The controller must be assigned before
 * any JavaScript call, since it is lateinit. If webView is null, no reply is posted.
 */
package app.cymenia

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.emoji2.text.m_2
import bridge.BaseBridge
import logging.SdkLogger
import app.dispatch2.DispatchTask
import app.dispatch3.DispatchRunnable
import app.text.JsUtils as StringUtils
import threading.ThreadUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WebBridge : BaseBridge() {
    lateinit var controller: CymeNiaController
    var webView: WebView? = null

    /**
     * Only backslash, newline and both quote kinds are escaped, for embedding in a single-quoted
     * JS literal. For example, {"a":"it's"} becomes {\"a\":\"it\'s\"}. Other characters, such as
     * carriage returns, pass through unchanged.
     */
    fun dispatchToWeb(id: String?, args: JSONObject?) {
        var json: String? = null
        if (args != null) {
            val jsonString = args.toString()
            // Escape the JSON so it can be embedded in a single-quoted JS string literal
            val escaped = StringBuilder()
            for (idx in jsonString.toCharArray()) {
                when (idx) {
                    '\\' -> {
                        escaped.append("\\\\")
                    }
                    '\n' -> {
                        escaped.append("\\n")
                    }
                    '\'' -> {
                        escaped.append("\\'")
                    }
                    '"' -> {
                        escaped.append("\\\"")
                    }
                    else -> {
                        escaped.append(idx)
                    }
                }
            }
            json = escaped.toString()
        }
        val s = StringUtils.join("__zc.socket.dispatch('", id, "', '", json, "')")
        // Posting queues the script on the web view's thread, since the JavascriptInterface
        // methods that lead here do not run there.
        webView?.post(DispatchRunnable(16, this, s))
    }

    @JavascriptInterface
    fun conversion(json: String?) {
        if (json == null) {
            SdkLogger.warn("Conversion data is null")
            return
        }
        try {
            val jsonObject = JSONObject(json)
            // optString returns "" when data is missing, so an absent or empty data field is
            // silently ignored.
            if (jsonObject.optString("data").isNotEmpty()) {
                val c = controller
                val webView = webView
                val data = jsonObject.optString("data")
                c.handleConversion(webView, data)
            }
        } catch (e: Exception) {
            SdkLogger.error(e, "handle conversion failed")
        }
    }

    @JavascriptInterface
    fun emit(data: String?) {
        if (data == null) {
            SdkLogger.warn("Emit data is null")
            return
        }
        var behavior: m_2? = null
        try {
            val json = JSONObject(data)
            // With a null default, a missing id stays null rather than "", which decides below
            // whether an ack is requested.
            val id = json.optString("id", null)
            val event = json.getString("event")
            var dataJson: Any? = null
            val args = json.optString("data")
            // The data string is tried as an object, then as an array, and otherwise kept raw. For
            // example, "[1,2]" becomes a JSONArray and "hi" stays a String.
            if (args.isNotEmpty()) {
                dataJson = try {
                    JSONObject(args)
                } catch (ignore: JSONException) {
                    try {
                        JSONArray(args)
                    } catch (ignore2: JSONException) {
                        args
                    }
                }
            }
            behavior = m_2(id, event, dataJson, 5)
        } catch (e: Exception) {
            // A missing event or malformed JSON is only logged, and behavior stays null.
            SdkLogger.warn("CymeNia", e.message)
        }
        if (behavior == null) {
            return
        }
        // An ack of kind 2 is attached only when b is non-null. Otherwise the emit expects no
        // reply.
        if (behavior.b != null) {
            controller.emit(webView, behavior.c as String, behavior.d, DispatchListener(2, this, behavior))
        } else {
            controller.emit(webView, behavior.c as String, behavior.d, null)
        }
    }

    @JavascriptInterface
    fun page(data: String?) {
        if (data == null) {
            SdkLogger.warn("Page data is null")
            return
        }
        try {
            val json = JSONObject(data)
            val id = json.optString("id")
            // Both the id and the data must be non-empty, or a warning is logged and nothing runs.
            if (id.isNotEmpty()) {
                if (json.optString("data").isNotEmpty()) {
                    val c = controller
                    val webView = webView
                    val jsonString = json.optString("data")
                    val listener = DispatchListener(1, this, json)
                    // The task runs through ThreadUtils.post. Its listener, of kind 1, dispatches
                    // the result to the web view under this JSON's id.
                    ThreadUtils.post(DispatchTask(c, webView, jsonString, listener, 8))
                } else {
                    SdkLogger.warn("Page init data is null")
                }
            } else {
                SdkLogger.warn("Page data id is null or empty")
            }
        } catch (e: Exception) {
            SdkLogger.error(e, "handle page failed")
        }
    }
}
