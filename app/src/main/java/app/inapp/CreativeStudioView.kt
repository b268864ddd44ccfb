/*
 * Hosts a campaign's web content inside a frame and keeps one web view in a process-wide weak
 * cache so later hosts can reuse it. The constructor compares the cached web view's content with
 * this campaign by notification id, revision and campaign key. On a match the web view is moved
 * into this frame unchanged. Otherwise the old one is destroyed, a new one is built, and an HTML
 * page that pulls the campaign script is loaded. The view stays hidden until a start task reveals
 * it, and attach and detach handle focus, system-bar padding and any fullscreen custom view.
 */
package app.inapp

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import callback.ViewCallback
import logging.SdkLogger as SdkLog
import model.Campaign
import threading.ThreadUtils
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * creativeStudioHost may arrive with or without a scheme; the load path turns it into an https URL
 * before use.
 */
class CreativeStudioView(
    context: Context,
    creativeStudioHost: String,
    val inAppContent: Campaign,
    val listener: ViewCallback?
) : FrameLayout(context) {
    companion object {
        /**
         * Held weakly so the cache never keeps a web view alive by itself; get() returning null
         * means a new web view must be built.
         */
        @JvmField
        var cachedView: WeakReference<OverlayWebView>? = null
    }

    /**
     * Set by FullscreenChromeClient while the page shows a fullscreen view, and cleared there or
     * when this frame detaches.
     */
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Semi-transparent backdrop that exists only when the campaign has an overlay; otherwise it
     * stays null.
     */
    var overlayView: View? = null

    init {
        // The web view gets this callback so the chrome client and posted tasks can reach back to
        // this host frame.
        val callback = CreativeStudioCallback(this)
        val notificationId = inAppContent.notificationId
        val revision = inAppContent.revision
        val campaignKey = inAppContent.campaignKey
        // Without a campaign key nothing is created or added, so the frame stays empty.
        if (campaignKey == null) {
            SdkLog.logger.debug("init but no creative studio: %s, %s, %s", creativeStudioHost, inAppContent, listener)
        } else {
            var webView = cachedView?.get()
            if (webView == null) {
                SdkLog.logger.debug("init (new): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context)
                // Built on the application context so the cached web view holds no reference to
                // the activity that created this frame.
                webView = OverlayWebView(MutableContextWrapper(context.applicationContext))
                cachedView = WeakReference(webView)
            } else {
                (webView.parent as? ViewGroup)?.removeView(webView)
                val webViewInAppContent = webView.inAppContent
                // Reuse needs all three of notification id, revision and campaign key to match;
                // the same campaign at a new revision gets a fresh web view.
                if (webViewInAppContent == null
                    || notificationId != webViewInAppContent.notificationId
                    || revision != webViewInAppContent.revision
                    || campaignKey != webViewInAppContent.campaignKey) {
                    SdkLog.logger.debug("init (remove and new): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context)
                    webView.arrangeDestroy(true)
                    webView = OverlayWebView(MutableContextWrapper(context.applicationContext))
                    cachedView = WeakReference(webView)
                } else {
                    SdkLog.logger.debug("init (reuse): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context)
                }
            }

            // Focus lets the web view receive key events, which the overlay's back-key handler
            // needs.
            webView.isFocusable = true
            webView.isFocusableInTouchMode = true
            webView.callback = callback

            val hasOverlay = inAppContent.hasOverlay
            if (hasOverlay) {
                webView.hasOverlay = true
                overlayView = View(context).apply {
                    // Alpha 128 of 255 gives black at about half opacity.
                    setBackgroundColor(Color.argb(128, 0, 0, 0))
                    // consumes clicks so they don't reach the views behind the overlay
                    setOnClickListener { }
                }
                // the back key closes the overlay
                webView.setOnKeyListener { _, keyCode, event ->
                    var handled = false
                    // Acts only on key release and skips canceled events, so one press closes
                    // once; other keys return false and pass on to the web view.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                        webView?.arrangeDestroy(true)
                        handled = true
                    }
                    handled
                }
                // Added before the web view, so the FrameLayout draws it underneath the web
                // content.
                addView(overlayView)
            } else {
                // A reused web view may come from a host that had an overlay, so its overlay flag,
                // focus and key listener are reset.
                webView.hasOverlay = false
                (overlayView?.parent as? ViewGroup)?.removeView(overlayView)
                overlayView = null
                webView.clearFocus()
                webView.setOnKeyListener(null)
            }

            addView(webView)

            var load = false
            if (campaignKey == null) {
                SdkLog.logger.debug("load but invalid: %s, %s, %s", webView.notificationId, creativeStudioHost, webView)
            } else {
                val webViewInAppContent = webView.inAppContent
                // Same three-field test as above: new or changed content loads, while a reused
                // matching web view keeps its current page.
                if (webViewInAppContent == null
                    || notificationId != webViewInAppContent.notificationId
                    || revision != webViewInAppContent.revision
                    || campaignKey != webViewInAppContent.campaignKey) {
                    try {
                        // If parsing throws, load stays false, so no timer is posted and no page
                        // is loaded.
                        val url = Uri.parse(creativeStudioHost)
                        webView.uri = url
                        load = true
                    } catch (ex: Throwable) {
                        SdkLog.logger.error(ex, "load but invalid host: %s, %s, %s, %s", webView.notificationId, campaignKey, creativeStudioHost, webView)
                    }
                } else {
                    SdkLog.logger.debug("load but loaded: %s, %s, %s, %s", webView.notificationId, campaignKey, creativeStudioHost, webView)
                }
            }
            if (load) {
                // Cancels timers left from an earlier load so they cannot act on the new page.
                ThreadUtils.removeCallbacks(webView.windowSizeTask)
                ThreadUtils.removeCallbacks(webView.pendingTask)

                val url = if (creativeStudioHost.startsWith("https://")) {
                    creativeStudioHost
                } else if (creativeStudioHost.startsWith("http://")) {
                    creativeStudioHost.replace("http://", "https://")
                } else {
                    "https://${creativeStudioHost}"
                }
                // Turns form encoding into URI-component style: a version "1.0 beta(2)" encodes to
                // "1.0+beta%282%29" and ends as "1.0%20beta(2)".
                val encodedVersion = URLEncoder
                    .encode(campaignKey.version, StandardCharsets.UTF_8.name())
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~")
                SdkLog.logger.debug("load: %s, %s, %s -> %s, %s -> %s, %s",
                    notificationId, campaignKey, creativeStudioHost, url, campaignKey.version, encodedVersion, webView)
                // Storing the content lets a later host with the same three fields reuse this
                // page; error state and extras from a previous run are cleared.
                webView.inAppContent = inAppContent
                webView.notificationId = notificationId
                webView.stateHolder = null
                webView.extras = null
                webView.url = url
                // pendingTask runs if it is still pending after 10 000 ms; each new load cancels
                // the previous one first.
                ThreadUtils.postDelayed(webView.pendingTask, 10000L)
                // The page defines the script callbacks that forward interaction events and
                // element bounds to the Android interface, then loads live.js for the interaction
                // id with the encoded version as a query value.
                val data = """<!--CreativeStudio-->
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1 maximum-scale=1 user-scalable=no">
</head>
<body>
    <script>
        window.onGiosgInteractionEvent = (event) => {
            return new Promise((resolve, reject) => {
                Android.onGiosgInteractionEvent(JSON.stringify(event));
                resolve();
            });
        };
        Android.setVisibleElementsBoundingBox = function(event) {
            console.log("setVisibleElementsBoundingBox", JSON.stringify(event));
            Android.onElementLayoutChanged(
                event.id, event.isVisible, event.x, event.y, event.width, event.height
            );
        }
    </script>
    <script src="<host>/id/<interactionId>/live.js?aiq_v=<version>"></script>
</body>
</html>"""
                    .replace("<host>", url)
                    .replace("<interactionId>", campaignKey.interactionId)
                    .replace("<version>", encodedVersion)
                // The normalized URL serves as the base URL, so the inline page loads its script
                // relative to that origin.
                webView.loadDataWithBaseURL(url, data, "text/html; charset=utf-8", "UTF-8", null)
                // Both views stay invisible until WebViewTask action 2 shows them once the content
                // starts.
                overlayView?.visibility = View.INVISIBLE
                webView.visibility = View.INVISIBLE
            } else if (hasOverlay) {
                // On reuse the overlay mirrors the web view's visibility, and a visible web view
                // takes focus so the back key reaches its listener.
                overlayView?.visibility = webView.visibility
                if (webView.visibility == View.VISIBLE) {
                    webView.requestFocus()
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so that focus is requested after attaching has finished.
        post {
            requestFocus()
        }
        // WindowInsets.Type is available only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootView?.setOnApplyWindowInsetsListener { view, insets ->
                val border = insets.getInsets(WindowInsets.Type.systemBars())
                // Pads this frame by the system-bar insets so its content stays clear of the
                // status and navigation bars, then lets the root view apply the insets as usual.
                setPadding(border.left, border.top, border.right, border.bottom)
                view.onApplyWindowInsets(insets)
            }
        }
    }

    override fun onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Cleared before detaching so the root view stops padding a frame that is no longer
            // attached.
            rootView?.setOnApplyWindowInsetsListener(null)
        }
        super.onDetachedFromWindow()
        val customView = customView
        (customView?.parent as? ViewGroup)?.let {
            SdkLog.logger.debug("detached and remove custom view")
            it.removeView(customView)
            customViewCallback?.onCustomViewHidden()
        }
        this.customView = null
        this.customViewCallback = null
    }
}
