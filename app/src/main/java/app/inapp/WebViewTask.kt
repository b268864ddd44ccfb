/*
 * Runnable that performs one action on an OverlayWebView, chosen by an integer code fixed when the
 * task is built, so timers and posted work share one class. Codes 0 to 5 each map to a step below,
 * and any other code destroys the view through arrangeDestroy(true).
 */
package app.inapp

import android.view.View
import app.compat.util.CampaignError
import logging.SdkLogger as SdkLog

class WebViewTask(
    val view: OverlayWebView,
    val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            // Asks the page for its inner width and height and receives them through the Android
            // interface's onWindowSize.
            0 -> view.evaluateJavascript("javascript:Android.onWindowSize(window.innerWidth, window.innerHeight);", null)
            1 -> {
                SdkLog.logger.debug("giosg start timeout: %s, %s", view.url, view.inAppContent?.campaignKey)
                // Records the timeout error, with the script URL as an extra, before destroying; a
                // null url is stored as an empty string.
                view.stateHolder = CampaignError.GIOSG_ERROR_TIMEOUT
                view.extras = linkedMapOf(Pair("giosgJsUrl", view.url ?: ""))
                view.arrangeDestroy(true)
            }
            // Runs only when a callback is set. It reveals the overlay and the cached web view and
            // focuses the web view for overlay campaigns so the back key works. Last, it reports
            // the start to the listener.
            2 -> view.callback?.let {
                val callback = it as CreativeStudioCallback
                SdkLog.logger.debug("onStart: %s", view)
                val overlayView = callback.view.overlayView
                if (overlayView?.visibility != View.VISIBLE) {
                    overlayView?.visibility = View.VISIBLE
                }
                CreativeStudioView.cachedView?.get()?.let { webView ->
                    if (webView.visibility != View.VISIBLE) {
                        webView.visibility = View.VISIBLE
                    }
                    if (callback.view.inAppContent.hasOverlay) {
                        webView.requestFocus()
                    }
                }
                callback.view.listener?.onViewStarted()
            }
            3 -> {
                view.windowSizeOnResize = true
            }
            // nothing to do for this action
            4 -> {}
            5 -> view.destroyInternal()
            else -> view.arrangeDestroy(true)
        }
    }
}
