/*
 * Base RelativeLayout for an in-app badge that keeps the campaign, its side of the screen, the
 * campaign callback and the container that receives drag updates. setBadgeView checks the icon
 * URL, makes sure the GifView has a player, starts an asynchronous icon load and then attaches the
 * drag touch listener. The touch start coordinates and dragging flag are written by that listener
 * during a gesture.
 */
package app.inapp

import android.content.Context
import android.widget.RelativeLayout
import callbacks.IconLoadTask
import com.minevel.aiqua.sdk.inapp.ui.GifView
import app.compat.util.CampaignCallback
import app.view.CampaignView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.Campaign
import logging.SdkLogger as LogWriter
import logging.SdkLogger

abstract class BaseInAppView(
    context: Context,
    val campaign: Campaign,
    var direction: Direction,
    val actionListener: CampaignCallback,
    val dragListener: BadgeContainer
) : RelativeLayout(context) {
    val dimension = Dimensions(context)

    companion object {
        private fun showInvalidIconError(badge: BaseInAppView) {
            val listener = badge.actionListener
            listener.display(CampaignView("invalid_campaign_icon", 3))
        }

        @JvmStatic
        fun onInvalidIcon(badge: BaseInAppView) {
            showInvalidIconError(badge)
        }
    }

    val notificationId: Long = campaign.notificationId
    var touchStartX = 0f
    var touchStartY = 0f

    abstract val badgeView: GifView

    var dragging = false

    @Throws(CampaignView::class)
    fun setBadgeView(campaign: Campaign) {
        val localUrl: String = campaign.iconUrl
        // An empty URL or the literal text null throws before any loading, so in that case no
        // touch listener is attached.
        if(localUrl.isEmpty() || localUrl == "null")
            throw CampaignView("invalid_campaign_icon", 3)
        val edgeSize: Int = dimension.iconSize.toInt()
        val gifView = badgeView
        val onInvalidSource = IconLoadTask(this, 13)
        // The player is created only once; later calls reuse it.
        if (gifView.player == null) {
            gifView.player = ImageState()
            val logger: LogWriter = SdkLogger.instance
            logger.debug("create player: %s, %d", gifView.player, edgeSize)
        }
        val player = gifView.player
        if (player != null) {
            val gifContext = gifView.context
            val onLoaded = IconLoadTask(gifView, 10)
            // The error callback wraps the task built around this view above.
            val onError = IconLoadTask(onInvalidSource, 11)
            // Loads the icon asynchronously on the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch(
                block = GifLoadJob(localUrl, edgeSize, player, gifView, gifContext, onLoaded, onError, null)
            )
        }
        badgeView.setOnTouchListener(DragTouchListener(this, 0))
    }
}
