/*
 * Hosts a draggable badge for one campaign: an ExpandableBadge placed beside the inherited delete
 * button, with display and error callbacks forwarded to the outer listener. Construction picks the
 * badge side from the campaign's badge position, places it at the campaign's y, computes the snap
 * edges and posts a first snap. Each size change posts a DeferredTask that rebuilds the message
 * drawables for the new width before recomputing edges and snapping, so the edges follow the
 * latest messageWidth.
 */
package app.inapp

import android.annotation.SuppressLint
import android.content.Context
import androidx.datastore.preferences.protobuf.p0_2
import model.Campaign
import app.compat.util.CampaignCallback
import app.compat.util.CampaignError
import logging.SdkLogger
import app.view.CampaignView

@SuppressLint("ViewConstructor")
class BadgeContainer(context: Context, val campaign: Campaign, actionListener: CampaignCallback, show: Boolean) :
    DraggableContainer(context, actionListener), CampaignCallback {
    val layoutType = campaign.layoutType
    private val badge: ExpandableBadge
    override val draggableView: BaseInAppView
        get() = badge

    val topMargin: Int
        get() = draggableView.y.toInt()

    val expanded: Boolean
        get() = (draggableView as ExpandableBadge).expanded

    /**
     * For layout type 1, dismissing toggles the messages through animateMessages rather than
     * closing, so an expanded badge collapses; other layouts hand dismissal to the listener.
     */
    override fun dismiss() {
        if (layoutType == 1) {
            val view = draggableView as ExpandableBadge
            if (view.expanded) {
                campaign.run {
                    val config = badgeConfig
                    // p0_2.e runs only when the badge is expanded, a tap-out action was taken and
                    // the badge config asks to persist; a null config skips it.
                    if (config != null && tapOutActionTaken && config.persist) {
                        p0_2.e(context, this)
                    }
                }
            }

            badge.animateMessages(true, false)
        } else {
            actionListener.dismiss()
        }

        snapToEdge(false)
    }

    override fun display(campaignView: CampaignView) {
        actionListener.display(campaignView)
    }

    fun updateEdges() {
        val view = draggableView as ExpandableBadge
        // The edges let the message overhang the screen: with messageWidth 300, tail 20 and
        // edgeGap 16 the left edge is -304, and with viewWidth 1080 and iconSize 48 the right edge
        // is 696.
        leftEdgeX = -view.messageWidth - dimension.tail + dimension.edgeGap
        rightEdgeX = viewWidth - dimension.edgeGap - dimension.iconSize - view.messageWidth - dimension.tail
    }

    override fun reportError(errorType: CampaignError, options: LinkedHashMap<String, Any>) {
        actionListener.reportError(errorType, options)
    }

    init {
        // Only "topRight" puts the badge on the right; null or any other position falls back to
        // LEFT.
        badge = ExpandableBadge(context, campaign, when (campaign.badgeConfig?.position) {
            "topLeft" -> Direction.LEFT
            "topRight" -> Direction.RIGHT
            else -> Direction.LEFT
        }, this, this)

        badge.translationY = campaign.y.toFloat()
        updateEdges()

        clipChildren = false
        addView(deleteButton)
        addView(draggableView)
        if (layoutType == 1 && campaign.expandOnShowEnabled) {
            badge.animateMessages(show, false)
        }

        // Posted so the first snap runs after layout has given the container its size.
        post(DeferredTask(this, 1))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        SdkLogger.d("onSizeChanged: %dx%d -> %dx%d (%dx%d)", oldw, oldh, w, h)
        viewWidth = w
        viewHeight = h

        post(DeferredTask(this, 0))
    }
}
