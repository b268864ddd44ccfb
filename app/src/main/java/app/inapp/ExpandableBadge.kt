/*
 * Draws a campaign badge icon that can expand a tooltip-style message bubble, with an optional
 * close button, on its left or right. For layout type 1 it inflates mirrored left and right
 * message views and close buttons, sizes their TooltipDrawables from the available width, and
 * keeps visible only the side that matches direction. animateMessages toggles expanded, either
 * instantly or with 200 ms scale, fade and slide animations whose end actions settle the views.
 * BadgeContainer reads messageWidth to place its snap edges and calls setupMessageDrawable again
 * on resize.
 */
package app.inapp

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.datastore.preferences.protobuf.p0_2
import model.Campaign
import app.config.CloseButtonSetup
import com.minevel.aiqua.sdk.inapp.ui.CloseButton
import com.minevel.aiqua.sdk.inapp.ui.GifView
import com.minevel.aiqua.sdk.inapp.ui.MessageView
import kotlin.math.max
import com.minevel.aiqua.sdk.R

@SuppressLint("ViewConstructor", "SetTextI18n")
class ExpandableBadge(
    context: Context, campaign: Campaign, direction: Direction, actionListener: BadgeContainer, dragListener: BadgeContainer,
) : BaseInAppView(context, campaign, direction, actionListener, dragListener) {
    /**
     * Only layout type 1 has message bubbles; the message methods return early or do nothing for
     * other types.
     */
    private val layoutType: Int = campaign.layoutType
    override val badgeView: GifView
    private val closeButton: CloseButton?
    private val leftMessageView: MessageView?
    private val rightMessageView: MessageView?
    private val leftCloseButton: CloseButton?
    private val rightCloseButton: CloseButton?
    private var messageHeight: Int = 0
    var messageWidth: Int = 0
    /**
     * Starts collapsed; only the two toggle methods flip it, and setBadgeDirection reads it to
     * decide visibility.
     */
    var expanded = false

    init {
        clipChildren = false
        clipToPadding = false
        inflate(context, R.layout.badge_expandable, this)

        // The layout must contain badgeView; the !! throws during construction otherwise.
        badgeView = findViewById<GifView>(R.id.badgeView)!!
        setBadgeView(campaign)

        closeButton = if (campaign.showCloseButtonEnabled) {
            findViewById<CloseButton>(R.id.bt_close_notebadge)?.also {
                it.setDrawable(true)
                it.setOnClickListener(ActionClickListener(this, 0))
                it.visibility = VISIBLE
            }
        } else null

        if (layoutType == 1) {
            leftMessageView = findViewById<MessageView>(R.id.tv_message_left_notebadge).also {
                it?.visibility = INVISIBLE
            }
            rightMessageView = findViewById<MessageView>(R.id.tv_message_right_notebadge).also {
                it?.visibility = INVISIBLE
            }

            // Uses the screen width as a first estimate so that messageHeight is known before the
            // top margin below is computed; BadgeContainer recomputes with its own width after a
            // resize.
            setupMessageDrawable(resources.displayMetrics.widthPixels)
            (if (layoutType == 1) this else null)?.run {
                val text = campaign.mTextContent
                // Centres a short message on the icon: iconSize 48 and messageHeight 30 give 9,
                // and a message taller than the icon gives 0.
                val topMargin = (max(dimension.iconSize.toInt() - messageHeight, 0) / 2)
                val init = MessageTextInitializer(text, topMargin, this)
                leftMessageView?.let { init(it) }
                rightMessageView?.let { init(it) }
            }

            // Both in-message close buttons start hidden and get the same CloseButtonSetup;
            // setBadgeDirection and the toggles reveal them later.
            if (campaign.showCloseButtonInMessageEnabled) {
                leftCloseButton = findViewById<CloseButton>(R.id.bt_close_padding_left).also {
                    it?.visibility = INVISIBLE
                }
                rightCloseButton = findViewById<CloseButton>(R.id.bt_close_padding_right).also {
                    it?.visibility = INVISIBLE
                }
                val init = CloseButtonSetup(this)
                leftCloseButton?.let { init(it) }
                rightCloseButton?.let { init(it) }
            } else {
                leftCloseButton = null
                rightCloseButton = null
            }

            if (expanded) {
                setBadgeDirection(direction)
            }
        } else {
            leftMessageView = null
            rightMessageView = null
            leftCloseButton = null
            rightCloseButton = null
        }
    }

    // Measure without constraints
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A spec of 0 is UNSPECIFIED, so parent limits are ignored and the badge takes the size
        // its children ask for.
        super.onMeasure(0, 0)
    }

    fun setupMessageDrawable(dimension: Int) {
        if (layoutType != 1) {
            return
        }

        // Room left for the bubble after the edge gap, icon, tail and padding: a width of 1080
        // with 16, 48, 20 and 24 leaves 972. The parameter shadows the dimension property, hence
        // this.dimension.
        val width = dimension - this.dimension.edgeGap - this.dimension.iconSize - this.dimension.tail - this.dimension.padding
        val text = campaign.mTextContent
        val leftDrawable = TooltipDrawable(context, text, width, Direction.LEFT)
        val rightDrawable = TooltipDrawable(context, text, width, Direction.RIGHT)

        // Both sides share the text and width, so the left drawable's intrinsic size stands for
        // both.
        messageHeight = leftDrawable.intrinsicHeight
        messageWidth = leftDrawable.intrinsicWidth
        leftMessageView?.setImageDrawable(leftDrawable)
        rightMessageView?.setImageDrawable(rightDrawable)
    }

    fun setBadgeDirection(direction: Direction) {
        this.direction = direction

        if (layoutType == 1) {
            val rMessage = rightMessageView
            val rButton = rightCloseButton
            val lMessage = leftMessageView
            val lButton = leftCloseButton

            // The side opposite direction is always hidden; the matching side shows only while
            // expanded.
            when (direction) {
                Direction.LEFT -> {
                    if (expanded) {
                        lMessage?.visibility = VISIBLE
                        lButton?.visibility = VISIBLE
                    } else {
                        lMessage?.visibility = INVISIBLE
                        lButton?.visibility = INVISIBLE
                    }

                    rMessage?.visibility = INVISIBLE
                    rButton?.visibility = INVISIBLE
                }

                Direction.RIGHT -> {
                    lMessage?.visibility = INVISIBLE
                    lButton?.visibility = INVISIBLE

                    if (expanded) {
                        rMessage?.visibility = VISIBLE
                        rButton?.visibility = VISIBLE
                    } else {
                        rMessage?.visibility = INVISIBLE
                        rButton?.visibility = INVISIBLE
                    }
                }
            }
        }
    }

    fun animateMessages(show: Boolean, dismiss: Boolean) {
        if (layoutType != 1) {
            return
        }

        // Both message views are required; if either is missing, nothing is animated.
        val lMessage = leftMessageView ?: return
        val rMessage = rightMessageView ?: return

        // true takes the animated, tracked path; false toggles instantly with no animation or
        // tracking. The collapsed shift is a third of the message width: messageWidth 300 gives
        // -100 on the left and 100 on the right.
        if (show) {
            when (direction) {
                Direction.LEFT -> {
                    toggleExpandAndTrack(
                        lMessage, rMessage, leftCloseButton, rightCloseButton, messageWidth * -1f / 3, dismiss
                    )
                }

                Direction.RIGHT -> {
                    toggleExpandAndTrack(
                        rMessage, lMessage, rightCloseButton, leftCloseButton, messageWidth * 1f / 3, dismiss
                    )
                }
            }
        } else {
            when (direction) {
                Direction.LEFT -> {
                    toggleExpand(
                        lMessage, rMessage, leftCloseButton, rightCloseButton, messageWidth * -1f / 3
                    )
                }

                Direction.RIGHT -> {
                    toggleExpand(
                        rMessage, lMessage, rightCloseButton, leftCloseButton, messageWidth * 1f / 3
                    )
                }
            }
        }

        // Raised after the toggle so the icon and a visible close button draw over the message
        // views.
        badgeView.bringToFront()
        closeButton?.takeIf { it.visibility == VISIBLE }?.bringToFront()
    }

    /**
     * Switches state without animation. Collapsing gives the primary side the collapsed pose and
     * hides it, and gives the other side the mirrored pose without changing its visibility.
     * Expanding resets both sides and shows the primary one. Close buttons change only when both
     * exist.
     */
    private fun toggleExpand(
        primary: MessageView, secondary: MessageView, primaryClose: CloseButton?, secondaryClose: CloseButton?, tx: Float,
    ) {
        if (expanded) {
            applyCollapsedState(primary, tx, true)
            applyCollapsedState(secondary, -tx, true)
            primary.visibility = INVISIBLE

            if (primaryClose != null && secondaryClose != null) {
                applyCollapsedState(primaryClose, tx, false)
                applyCollapsedState(secondaryClose, -tx, false)
                primaryClose.visibility = INVISIBLE
            }

            expanded = false
        } else {
            resetView(primary)
            resetView(secondary)
            primary.visibility = VISIBLE

            if (primaryClose != null && secondaryClose != null) {
                resetView(primaryClose)
                resetView(secondaryClose)
                primaryClose.visibility = VISIBLE
            }

            expanded = true
        }
    }

    /**
     * Animated form of toggleExpand: the primary side animates while the other side is set
     * instantly, and p0_2.b receives the notification id with "close" or "open" before expanded
     * flips.
     */
    private fun toggleExpandAndTrack(
        primary: MessageView, secondary: MessageView, primaryClose: CloseButton?, secondaryClose: CloseButton?, tx: Float, dismiss: Boolean,
    ) {
        if (expanded) {
            hideView(primary, tx, true, dismiss)
            applyCollapsedState(secondary, -tx, true)

            if (primaryClose != null && secondaryClose != null) {
                hideView(primaryClose, tx, false, dismiss)
                applyCollapsedState(secondaryClose, -tx, false)
            }

            p0_2.b(notificationId, context, "close")
            expanded = false
        } else {
            showView(primary, tx, true)
            resetView(secondary)

            if (primaryClose != null && secondaryClose != null) {
                showView(primaryClose, tx, false)
                resetView(secondaryClose)
            }

            p0_2.b(notificationId, context, "open")
            expanded = true
        }
    }

    /**
     * Starts from the rest pose and accelerates into the collapsed pose over 200 ms; the end
     * action then settles the view and, depending on the flags, hides it.
     */
    private fun hideView(view: AppCompatImageView, tx: Float, applyOffset: Boolean, dismiss: Boolean) {
        view.visibility = VISIBLE
        resetView(view)

        val animate = view.animate()
        // Message views also rise by a quarter of their excess height over the icon: messageHeight
        // 80 and iconSize 48 give -8, while shorter messages and close buttons get 0.
        val fraction = if (applyOffset && messageHeight > dimension.iconSize) -(messageHeight - dimension.iconSize) / 4 else 0f
        animate.alpha(0.3f)
        animate.translationX(tx)
        animate.translationY(fraction)
        animate.scaleX(0.5f)
        animate.scaleY(0.5f)
        animate.setDuration(200)
        animate.withEndAction(Runnable(view, applyOffset, dismiss, this))
        animate.interpolator = AccelerateInterpolator()
        animate.start()
    }

    /**
     * Inverse of hideView: jumps to the collapsed pose, then decelerates back to rest over 200 ms.
     */
    private fun showView(view: AppCompatImageView, tx: Float, applyOffset: Boolean) {
        view.visibility = VISIBLE
        applyCollapsedState(view, tx, applyOffset)

        val animate = view.animate()
        animate.alpha(1f)
        animate.translationX(0f)
        animate.translationY(0f)
        animate.scaleX(1f)
        animate.scaleY(1f)
        animate.setDuration(200)
        animate.interpolator = DecelerateInterpolator()
        animate.start()
    }

    /**
     * Collapsed pose: 30% alpha, half scale, shifted by tx and by the same vertical offset that
     * hideView animates to.
     */
    private fun applyCollapsedState(view: AppCompatImageView, tx: Float, applyOffset: Boolean) {
        val fraction = if (applyOffset && messageHeight > dimension.iconSize) -(messageHeight - dimension.iconSize) / 4 else 0f
        view.alpha = 0.3f
        view.translationX = tx
        view.translationY = fraction
        view.scaleX = 0.5f
        view.scaleY = 0.5f
    }

    /**
     * End action for hideView; inside this class its name shadows java.lang.Runnable.
     */
    private class Runnable(
        private val view: AppCompatImageView, private val resetFraction: Boolean, val dismiss: Boolean, private val badge: ExpandableBadge,
    ) : java.lang.Runnable {
        override fun run() {
            resetView(view)

            // A message view snaps to the collapsed pose with no shift, then slides down by the
            // clamped quarter difference over 100 ms; messageHeight 80 and iconSize 48 give 8.
            if (resetFraction) {
                val fraction = (badge.messageHeight - badge.dimension.iconSize).coerceAtLeast(0f) / 4
                badge.applyCollapsedState(view, 0f, false)
                val anim = view.animate()
                anim.setDuration(100).translationYBy(fraction).interpolator = AccelerateInterpolator()
                anim.start()
            }

            // Close buttons are always hidden here; message views are hidden only when dismiss is
            // set and otherwise stay visible in the collapsed pose.
            if (!resetFraction || dismiss) {
                view.visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        /**
         * Rest pose shared by the expand paths and the end action.
         */
        private fun resetView(view: AppCompatImageView) {
            view.alpha = 1f
            view.translationX = 0f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
        }
    }
}
