/*
 * Builds a full-screen overlay for one in-app campaign out of a backdrop, an HTML web view, a
 * close button and a badge, all added hidden. The web view is kept in a static weak reference
 * shared by every instance, so a later overlay whose campaign has the same id, revision and reuse
 * key takes over the loaded page instead of loading it again. A new web view loads the campaign
 * HTML and runs an OverlayAnimationTask once its client reports the page finished; a reused web
 * view that has already finished runs that task at once. setExpanded then switches between the web
 * view and the badge, either with a fade and open/close reporting or instantly.
 */
package app.inapp

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebChromeClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.datastore.preferences.protobuf.p0_2
import callback.ViewCallback
import model.Campaign
import app.compat.util.InAppMessageView
import app.error.InAppException
import logging.SdkLogger as Logger
import app.tasks.OverlayCloseEndTask
import com.minevel.aiqua.sdk.R
import com.minevel.aiqua.sdk.inapp.ui.CloseButton
import java.lang.ref.WeakReference

/**
 * Every child is created and wired in the initializer, but all of them start hidden, so nothing is
 * drawn until some caller makes a child visible.
 */
class InAppView @Throws(InAppException::class) constructor(
    context: Context,
    val campaign: Campaign,
    private val customInAppActionListener: ViewCallback,
    val embedded: Boolean
) : RelativeLayout(context) {
    /**
     * The JVM getter name is changed because a plain getBadge() would clash with the explicit
     * getBadge() function declared below.
     */
    @get:JvmName("badgeContainer")
    val badge = BadgeContainer(context, campaign, ViewCallback(this, 14), false)
    val backdrop = View(context)
    val closeButton = CloseButton(context, null, 0)
    /**
     * Renamed accessors avoid JVM signature clashes with the explicit setExpanded(Boolean) and
     * getExpanded() functions; the initial value comes from the campaign.
     */
    @get:JvmName("expandedState")
    @set:JvmName("expandedState")
    var expanded = campaign.expanded
    val listener get() = customInAppActionListener
    var pendingLoad = false

    init {
        val self = this

        self.id = R.id.inapp_html_view

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // The backdrop fills the whole overlay, so taps outside the web view reach
        // OverlayClickListener with 0, while the close button uses 1.
        backdrop.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        backdrop.setOnClickListener(OverlayClickListener(self, 0))
        clipToPadding = false
        if (campaign.dimBackground) {
            backdrop.setBackgroundColor(Color.BLACK)
            // An alpha of 128 out of 255 makes the black roughly half opaque; it is set on the
            // drawable that setBackgroundColor has just created.
            backdrop.background.alpha = 128
        } else {
            backdrop.setBackgroundColor(Color.TRANSPARENT)
        }

        val onLoad = OverlayAnimationTask(self, 0)

        val isNewWebView: Boolean
        // A cached web view is first detached from any previous parent, because a view added to a
        // second parent while still attached throws IllegalStateException.
        val webView = when (val cached = cachedWebView?.get()) {
            null -> {
                Logger.debug("init (new): %s, %s", campaign, context)

                isNewWebView = true
                // The web view is built on the application context, wrapped so its base context
                // can be swapped, since the static cache lets it outlive this overlay.
                InAppWebView(MutableContextWrapper(context.applicationContext)).also {
                    it.addJavascriptInterface(DeepLinkJsBridge(), "aiqMobileSdk")
                    cachedWebView = WeakReference(it)
                }
            }

            else -> {
                (cached.parent as? ViewGroup)?.removeView(cached)

                // A campaign matches only if id, revision and reuse key are all equal; a cached
                // view with no content, or any differing field, is destroyed and replaced.
                val existingCampaign = cached.inAppContent
                // The cached web view is reused only when it already holds the same content
                if (existingCampaign != null &&
                        campaign.campaignId == existingCampaign.campaignId &&
                        campaign.revision == existingCampaign.revision &&
                        campaign.reuseKey == existingCampaign.reuseKey) {
                    Logger.debug("init (reuse): %b, %s, %s", cached.onPageFinished, campaign, context)

                    isNewWebView = false
                    cached
                } else {
                    Logger.debug("init (remove and new): %s, %s", campaign, context)

                    // The old web view is destroyed before the weak reference is pointed at its
                    // replacement, so the cache never holds two live views.
                    cached.destroy()

                    isNewWebView = true
                    InAppWebView(MutableContextWrapper(context.applicationContext)).also {
                        it.addJavascriptInterface(DeepLinkJsBridge(), "aiqMobileSdk")
                        cachedWebView = WeakReference(it)
                    }
                }
            }
        }.also {
            val margin = context.resources.getDimension(R.dimen.inapp_webview_margin).toInt()

            // The web view spans the width, takes its content height, is inset by the margin on
            // all sides and is centred vertically and horizontally.
            it.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin, margin, margin, margin)
                addRule(CENTER_IN_PARENT)
            }
        }

        closeButton.id = R.id.inapp_close_button
        closeButton.setDrawable(false)
        closeButton.setOnClickListener(OverlayClickListener(self, 1))
        val closeButtonDimension = context.resources.getDimension(R.dimen.inapp_close_button_size)
        val closeButtonSize = closeButtonDimension.toInt()
        closeButton.layoutParams = LayoutParams(closeButtonSize, closeButtonSize)
                .apply {
                    // The close button is pinned to the web view's top-end corner and pulled
                    // inward by the close-button margin from the top and end edges.
                    addRule(ALIGN_TOP, webView.id)
                    addRule(ALIGN_END, webView.id)
                    val margin = context.resources.getDimension(R.dimen.inapp_close_button_margin).toInt()
                    setMargins(0, margin, margin, 0)
                }

        // Adding order sets the drawing order, so the badge is on top, then the close button, then
        // the web view, with the backdrop at the bottom.
        this.addView(backdrop)
        this.addView(webView)
        this.addView(closeButton)
        this.addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        closeButton.visibility = View.GONE
        backdrop.visibility = View.GONE
        webView.visibility = View.GONE
        badge.visibility = View.GONE

        when {
            // Only a new web view is loaded; a reused one runs onLoad now if its page already
            // finished, and otherwise nothing is started here.
            isNewWebView -> {
                Logger.debug("load: %s, %s", campaign, webView)

                webView.inAppContent = campaign
                webView.onPageFinished = false
                webView.webChromeClient = WebChromeClient()
                webView.webViewClient = ContentWebViewClient(webView, onLoad, 1)
                // The HTML comes from campaign.html rather than from the network; the base URL
                // only sets the origin the page runs under.
                webView.loadDataWithBaseURL("https://google.com", campaign.html, "text/html", "UTF-8", "")
            }

            webView.onPageFinished -> {
                onLoad.run()
            }
        }
    }

    companion object {
        /**
         * Shared by all instances; once nothing else holds the web view, the garbage collector may
         * clear it and the next overlay builds a new one.
         */
        var cachedWebView: WeakReference<InAppWebView>? = null
    }

    /**
     * Expand chooses an animated, reported transition; otherwise the web view and the badge swap
     * instantly.
     */
    fun setExpanded(expand: Boolean) {
        // The flag is flipped on every call whatever expand is, even when no cached web view
        // exists.
        expanded = expanded.not()

        // With no cached web view, only the flag changes.
        val webView = cachedWebView?.get() ?: return

        when {
            // The choice is made on the current visibility, so a web view that is INVISIBLE
            // matches neither branch and nothing happens.
            expand -> when (webView.visibility) {
                View.VISIBLE -> {
                    p0_2.b(campaign.campaignId, context, "close")

                    cachedWebView?.get()?.let {
                        it.alpha = 1f
                        it.animate().also { animator ->
                            animator.alpha(0f)
                            animator.duration = 250
                            animator.interpolator = DecelerateInterpolator(1f)
                            animator.withStartAction(OverlayAnimationTask(this, 3))
                            // The fade-out lasts 250 ms; OverlayCloseEndTask runs only after the
                            // alpha reaches 0.
                            animator.withEndAction(OverlayCloseEndTask(24, it, this))
                            animator.start()
                        }
                    }

                    // The close is also dispatched to the listener's action handler, which must be
                    // an InAppMessageView or the cast throws.
                    if (campaign.notifyOnClose && campaign.isCustom) {
                        InAppMessageView.dispatchClose(customInAppActionListener.actionHandler as InAppMessageView, null, null)
                    }
                }
                View.GONE -> {
                    p0_2.b(campaign.campaignId, context, "open")

                    cachedWebView?.get()?.let {
                        // The backdrop and the web view are made visible at alpha 0 before the 250
                        // ms fade-in starts, so they do not flash at full opacity.
                        backdrop.visibility = View.VISIBLE
                        backdrop.alpha = 0f

                        it.visibility = View.VISIBLE
                        it.alpha = 0f
                        it.animate().also { animator ->
                            animator.alpha(1f)
                            animator.duration = 250
                            animator.interpolator = DecelerateInterpolator(1f)
                            animator.withStartAction(OverlayAnimationTask(this, 2))
                            animator.start()
                        }
                    }
                }
            }

            else -> when (webView.visibility) {
                // Without expand, visibility switches at once between the web view with its
                // backdrop and close button and the badge, with no animation or reporting.
                View.VISIBLE -> {
                    webView.visibility = View.GONE
                    backdrop.visibility = View.GONE
                    closeButton.visibility = View.GONE

                    badge.visibility = View.VISIBLE
                }
                View.GONE -> {
                    badge.visibility = View.GONE
                    backdrop.visibility = View.VISIBLE

                    webView.visibility = View.VISIBLE
                    // When the campaign hides its close button, the button stays hidden here.
                    if (campaign.showCloseButton) {
                        closeButton.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    fun getBadge() = badge

    fun getExpanded() = expanded

    /**
     * Reads the top margin from the badge, not from this layout's own parameters.
     */
    fun getTopMargin(): Int {
        return badge.topMargin
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Posting queues the task on the UI thread to run after attachment finishes, rather than
        // inside this callback.
        post(OverlayAnimationTask(this, 1))
    }
}
