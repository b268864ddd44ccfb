package app.webview

import android.content.Context
import android.webkit.WebView
import org.json.JSONObject

/** A WebView that passes events to its page as DOM events, with the page URL as detail. */
class EventWebView(context: Context) : WebView(context) {
    fun dispatch(event: String, url: String?) {
        evaluateJavascript("window.dispatchEvent(new CustomEvent(${JSONObject.quote(event)}, {detail: ${JSONObject.quote(url ?: "")}}))", null)
    }
}

class WebViewHolderOwner(@JvmField val view: EventWebView)
