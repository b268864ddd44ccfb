/*
 * Chrome client for the overlay web view. It drops console messages and moves a page's fullscreen
 * custom view into the hosting CreativeStudioView. It records the view and its callback there so
 * detaching can remove them later.
 */
package app.inapp

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import logging.SdkLogger as SdkLog

class FullscreenChromeClient(val view: OverlayWebView) : WebChromeClient() {
    @Suppress("MissingSuperCall")
    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        // console messages are ignored
    }

    /**
     * Acts only while this web view is still the cached one, so a replaced web view cannot put
     * content into the current host. The callback must be a CreativeStudioCallback, and any other
     * type throws ClassCastException.
     */
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        this.view.callback?.let {
            val creativeStudioCallback = it as CreativeStudioCallback
            if (this.view == CreativeStudioView.cachedView?.get()) {
                SdkLog.logger.debug("show custom view: %s", view)
                (view?.parent as? ViewGroup)?.removeView(view)
                val creativeStudioView = creativeStudioCallback.view
                creativeStudioView.addView(view)
                creativeStudioView.customView = view
                creativeStudioView.customViewCallback = callback
            }
        }
    }

    override fun onHideCustomView() {
        this.view.callback?.let {
            val creativeStudioCallback = it as CreativeStudioCallback
            if (this.view == CreativeStudioView.cachedView?.get()) {
                val creativeStudioView = creativeStudioCallback.view
                SdkLog.logger.debug("hide custom view: %s", creativeStudioView.customView)
                (creativeStudioView.customView?.parent as? ViewGroup)?.removeView(creativeStudioView.customView)
                creativeStudioView.customView = null
                creativeStudioView.customViewCallback = null
            }
        }
    }
}
