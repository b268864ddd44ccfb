/*
 * Hosts one campaign's in-app message as three stacked children: a badge, a dim overlay and a web
 * view that shows the expanded message. One web view is shared by all instances through a weak
 * companion reference. A new layout reuses it while it still shows the same campaign id, version
 * and creative, so its page need not reload. toggleExpanded switches between the collapsed badge
 * and the expanded web view, with or without fades run through ViewAction steps. The page calls
 * back through JsBridge, which finds the layout as the web view's parent, so only the layout that
 * last added the web view gets those calls.
 */
package app.inapp

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.datastore.preferences.protobuf.p0_2
import model.Campaign
import callback.ViewCallback
import logging.SdkLogger as Logger
import java.lang.ref.WeakReference

class InAppLayout(
    context: Context,
    val campaign: Campaign,
    val listener: ViewCallback,
    val closeable: Boolean
) : RelativeLayout(context) {

    val badge = BadgeContainer(context, campaign, ViewCallback(this, 15), false)
    val dimView = View(context)

    /**
     * Starts from the campaign setting. toggleExpanded flips it on every call, before it looks at
     * the web view.
     */
    var expanded = campaign.expandedByDefault

    var reused = false

    companion object {

        /**
         * Weak, so the web view can be collected once no layout holds it; every reader must handle
         * a null from get().
         */
        var cachedWebView: WeakReference<InAppLayoutWebView>? = null
    }

    init {
        if (campaign.dimBackground) {
            dimView.setBackgroundColor(Color.BLACK)
            // Half opacity: 128 of 255.
            dimView.background.alpha = 128
        } else {
            dimView.setBackgroundColor(Color.TRANSPARENT)
        }
        var reuse = false
        val ref = cachedWebView
        var webView: InAppLayoutWebView? = ref?.get()
        if (webView == null) {
            Logger.log("init (new): %s, %s, %s", campaign, listener, context)
            // Built on a MutableContextWrapper over the application context, so the web view does
            // not hold the creating context; onAttachedToWindow later swaps in this layout's
            // context.
            webView = InAppLayoutWebView(MutableContextWrapper(context.applicationContext))
            webView.addJavascriptInterface(JsBridge(), "Android")
            cachedWebView = WeakReference<InAppLayoutWebView>(webView)
        } else {
            (webView.parent as? ViewGroup)?.removeView(webView)
            val content = webView.inAppContent
            // Missing recorded content, or any mismatch in id, version or creative, means the page
            // shows something else, so the old view is destroyed and replaced.
            if (content == null || campaign.id != content.id || campaign.version != content.version || campaign.creative != content.creative) {
                Logger.log(
                    "init (remove and new): %s, %s, %s",
                    campaign,
                    listener,
                    context
                )
                webView.destroy()
                webView = InAppLayoutWebView(MutableContextWrapper(context.applicationContext))
                webView.addJavascriptInterface(JsBridge(), "Android")
                cachedWebView = WeakReference(webView)
            } else {
                reuse = true
                Logger.log(
                    "init (reuse): %b, %s, %s, %s",
                    webView.onPageFinished,
                    campaign,
                    listener,
                    context
                )
            }
        }
        // Add order sets the stacking: the web view is on top and the dim overlay covers the
        // badge.
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(dimView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // All three start hidden. The badge appears once the page reports it has loaded, or right
        // away below when a reused page has already finished.
        badge.visibility = View.GONE
        dimView.visibility = View.GONE
        webView.visibility = View.GONE
        if (!reuse) {
            val content = campaign.content
            if (content != null) {
                Logger.log("load: %s", campaign)
                webView.inAppContent = campaign
                webView.onPageFinished = false
                // The page is chosen by body size; a null or unknown size falls back to the medium
                // layout.
                val name = when (content.body?.size) {
                    "small" -> "layout_small"
                    "medium" -> "layout_medium"
                    "large" -> "layout_large"
                    else -> "layout_medium"
                }
                webView.loadUrl("file:///android_asset/$name.html")
            }
        } else if (webView.onPageFinished) {
            post(ViewAction(this, 0))
            Logger.log(
                "setup creative completed: %d",
                campaign.id
            )
            listener.onSetupCompleted()
        }
    }

    fun toggleExpanded(animated: Boolean) {
        expanded = !expanded
        val dim = dimView
        val badge = badge
        // Branches on the web view's current visibility, not on expanded. If the web view is
        // collected or INVISIBLE, only the flag changes.
        if (animated) {
            val current = cachedWebView?.get()
            if (current != null && current.visibility == View.VISIBLE) {
                p0_2.b(campaign.id, context, "close")
                val webView = cachedWebView?.get()
                if (webView != null) {
                    badge.visibility = View.GONE
                    dim.visibility = View.VISIBLE
                    webView.visibility = View.VISIBLE
                    webView.alpha = 1f
                    // Close: the web view fades from 1 to 0 over 250 ms while the start action
                    // fades the dim overlay over 300 ms. The end action then hides both and shows
                    // the badge.
                    val animator = webView.animate()
                    animator.alpha(0f)
                    animator.duration = 250L
                    animator.interpolator = AccelerateInterpolator(1f)
                    animator.withStartAction(ViewAction(this, 3))
                    animator.withEndAction(ViewAction(this, 4))
                    animator.start()
                }
                if (campaign.endOnClose) {
                    p0_2.c(listener, null, 3)
                }
                return
            }
            if (current != null && current.visibility == View.GONE) {
                p0_2.b(campaign.id, context, "open")
                val webView2 = cachedWebView?.get()
                if (webView2 != null) {
                    badge.visibility = View.GONE
                    dim.visibility = View.VISIBLE
                    // Open: the dim overlay and the web view start transparent and fade in
                    // together, the dim through the start action, both over 250 ms.
                    dim.alpha = 0f
                    webView2.visibility = View.VISIBLE
                    webView2.alpha = 0f
                    val animator2 = webView2.animate()
                    animator2.withStartAction(ViewAction(this, 2))
                    animator2.alpha(1f)
                    animator2.duration = 250L
                    animator2.interpolator = DecelerateInterpolator(1f)
                    animator2.start()
                    return
                } else {
                    return
                }
            }
            return
        }
        // Without animation the visibilities swap at once.
        val cachedWebView3 = cachedWebView?.get()
        if (cachedWebView3 != null && cachedWebView3.visibility == View.VISIBLE) {
            badge.visibility = View.VISIBLE
            dim.visibility = View.GONE
            cachedWebView3.visibility = View.GONE
            return
        }
        if (cachedWebView3 != null && cachedWebView3.visibility == View.GONE) {
            badge.visibility = View.GONE
            dim.visibility = View.VISIBLE
            cachedWebView3.visibility = View.VISIBLE
        }
    }

    fun getTopMargin(): Int {
        return badge.topMargin
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so the context swap runs after attachment completes; the posted step checks
        // attachment again in case the view was detached in between.
        post(ViewAction(this, 1))
    }
}
