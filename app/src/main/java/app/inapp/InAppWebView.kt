/*
 * Defers teardown of a WebView: destroy posts a kind-0 DelayedDestroyTask, which reposts a kind-1
 * task 3000 ms later, and that task calls destroyNow to run the real WebView.destroy. Any
 * throwable from that final step is logged, not rethrown. On detach, a MutableContextWrapper base
 * is swapped to the application context. Construction sets a fixed id, a long-click listener and a
 * transparent background, and enables JavaScript and DOM storage with zoom off.
 */
package app.inapp

import android.content.MutableContextWrapper
import android.graphics.Color
import android.webkit.WebView
import com.minevel.aiqua.sdk.R
import model.Campaign
import threading.ThreadUtils
import logging.SdkLogger

class InAppWebView(context: MutableContextWrapper) :
    WebView(context, null, 0) {
    companion object {
        const val layerType: Int = 0

        @JvmStatic
        fun destroyNow(webView: InAppWebView) {
            try {
                SdkLogger.debug("destroy: %s", webView)
                webView.superDestroy()
            } catch (e: Throwable) {
                SdkLogger.error(e, "destroy failed: %s", webView)
            }
        }
    }

    /**
     * Set as soon as teardown is scheduled, before the real destroy runs, so a repeat call within
     * the 3000 ms window schedules nothing more.
     */
    private var destroyed: Boolean = false
    var inAppContent: Campaign? = null

    /**
     * Only the first call schedules teardown; later calls just log. The real WebView.destroy runs
     * later through DelayedDestroyTask.
     */
    override fun destroy() {
        if (!destroyed) {
            SdkLogger.debug("arrange destroy: %s", this)
            destroyed = true
            ThreadUtils.post(DelayedDestroyTask(owner = this, kind = 0))
        } else {
            SdkLogger.debug("destroy but already destroyed: %s", this)
        }
    }

    /**
     * Calls WebView.destroy directly, bypassing the deferring override; destroyNow is its only
     * caller.
     */
    private fun superDestroy() {
        super.destroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        SdkLogger.debug("detached: %s, %s", context, this)
        val context = context

        // After detach the base context becomes the application context, so the WebView no longer
        // references the context it was attached with.
        val mutableContextWrapper = (context as? MutableContextWrapper) ?: return
        mutableContextWrapper.baseContext = context.applicationContext
    }

    var onPageFinished: Boolean = false

    init {
        this.id = R.id.inapp_webview
        this.isLongClickable = true
        this.setOnLongClickListener(WebViewLongClickListener())
        this.setBackgroundColor(Color.TRANSPARENT)
        this.settings.useWideViewPort = true
        this.settings.loadWithOverviewMode = true
        this.settings.javaScriptEnabled = true
        this.settings.domStorageEnabled = true
        this.settings.setSupportZoom(false)
        this.settings.builtInZoomControls = false
        this.settings.displayZoomControls = false
    }
}
