package tasks

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import com.minevel.aiqua.sdk.NotificationJobIntentService

/** Main-thread work of the SDK's pages; kind 20 runs script [b] in WebView [a]; kind 13 queues a session/click broadcast. */
class ClickTask(private val kind: Int, private val a: Any?, private val b: Any?) : Runnable {

    override fun run() {
        when (kind) {
            20 -> (a as WebView).evaluateJavascript(b as String, null)
            // A click in a creative-studio page (event a, web view b): counted as a click of the
            // campaign; an "opentab" or "redirect" action opens its url, and a redirect closes the page.
            23 -> {
                val event = a as org.json.JSONObject
                val webView = b as app.inapp.OverlayWebView
                webView.logEvent("notification_clicked", null)
                val data = event.optJSONObject("data") ?: event
                val url = data.optString("url")
                when (data.optString("action")) {
                    "opentab" -> if (url.isNotEmpty()) app.compat.util.SdkUtils.openDeepLink(webView.context, url, null)
                    "redirect" -> {
                        if (url.isNotEmpty()) app.compat.util.SdkUtils.openDeepLink(webView.context, url, null)
                        webView.arrangeDestroy(true)
                    }
                }
            }
            // A session/click broadcast (intent a, context b) is handed to the notification work.
            13 -> {
                val intent = a as Intent? ?: return
                val context = b as Context
                val work = Intent(context, NotificationJobIntentService::class.java).setAction(intent.action)
                intent.extras?.let { work.putExtras(it) }
                NotificationJobIntentService.enqueueWork(context, work)
            }
        }
    }
}
