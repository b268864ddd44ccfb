/*
 * A transparent WebView with JavaScript and file access on and zoom off, built on a
 * MutableContextWrapper so that its base context can be swapped. It clears its cache on creation
 * and carries a campaign and a page-finished flag for callers. On detach it points the wrapper
 * back at the application context.
 */
package app.inapp

import android.content.MutableContextWrapper
import android.graphics.Color
import android.webkit.WebView
import logging.SdkLogger as LogWriter
import model.Campaign

class InAppLayoutWebView(context: MutableContextWrapper) : WebView(context, null, 0) {

    var inAppContent: Campaign? = null

    var onPageFinished = false

    init {
        setBackgroundColor(Color.TRANSPARENT)

        clearCache(true)

        settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }

        webViewClient = InAppWebViewClient(this, 0)
        webChromeClient = InAppWebChromeClient()
    }

    override fun destroy() {
        super.destroy()
        LogWriter.log("destroy")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LogWriter.log("detached: %s", context)
        // Release the activity by pointing the wrapper back at the application context
        (context as? MutableContextWrapper)?.apply { baseContext = getContext().applicationContext }
    }

}
