/*
 * Handles touches for two kinds of owner. Kind 0 drags a BaseInAppView within its container. On
 * down it records the grab point. Once a move passes the touch slop, it repositions and clamps the
 * view, shows the delete button and flips the badge side at mid-screen. On up it either hands the
 * callback on when the icon is released near the delete button or snaps the badge to an edge. A
 * release without a drag calls dismiss on the callback. The other kind tracks taps on a
 * TapTracker.
 */
package app.inapp

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.datastore.preferences.protobuf.p0_2
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt
import model.Campaign
import widgets.TapTracker

class DragTouchListener(private val owner: Any, private val kind: Int) :
    View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean =
        when (kind) {
            0 -> {
                val draggableLayout = owner as BaseInAppView
                val badgeLayout: BadgeContainer = draggableLayout.dragListener
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        draggableLayout.apply {
                            touchStartX = event.rawX
                            touchStartY = event.rawY
                        }

                        // The offset between the view's position and the finger keeps the grab
                        // point under the finger: view at 100 and touch at 130 give -30, so a move
                        // to 400 places the view at 370.
                        badgeLayout.dragOffsetX = badgeLayout.draggableView.x - draggableLayout.touchStartX
                        badgeLayout.dragOffsetY = badgeLayout.draggableView.y - draggableLayout.touchStartY
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val slop = ViewConfiguration.get(draggableLayout.context).scaledTouchSlop
                        val dx = event.rawX - draggableLayout.touchStartX
                        val dy = event.rawY - draggableLayout.touchStartY
                        val distance = hypot(dx, dy)
                        // Below the system touch slop nothing moves and dragging stays false, so
                        // the gesture still ends as a tap.
                        if(distance > slop) {
                            draggableLayout.dragging = true

                            val newX = event.rawX + badgeLayout.dragOffsetX
                            val newY = event.rawY + badgeLayout.dragOffsetY
                            // These are the lower and upper X bounds: the icon stays edgeGap from
                            // the left and iconSize plus edgeGap from the right, adjusted for
                            // the icon's offset inside the container.
                            val badgeWidth = -badgeLayout.draggableView.badgeView.x + badgeLayout.dimension.edgeGap
                            val badgeViewWidth = badgeLayout.viewWidth - badgeLayout.dimension.iconSize - badgeLayout.draggableView.badgeView.x - badgeLayout.dimension.edgeGap
                            val badgeHeight = badgeLayout.dimension.edgeGap
                            val badgeViewHeight = badgeLayout.viewHeight - badgeLayout.dimension.iconSize - badgeLayout.dimension.edgeGap
                            // coerceIn throws when the lower bound exceeds the upper, so an empty
                            // range is reported through reportError and the unclamped position is
                            // used; with width 1080, icon 160, gap 16 and icon offset 0 the X
                            // range is 16 to 904.
                            badgeLayout.draggableView.x = if (badgeViewWidth > badgeWidth) newX.coerceIn(badgeWidth, badgeViewWidth)
                            else {
                                badgeLayout.reportError()
                                newX
                            }
                            badgeLayout.draggableView.y = if (badgeViewHeight > badgeHeight) newY.coerceIn(badgeHeight, badgeViewHeight)
                            else {
                                badgeLayout.reportError()
                                newY
                            }
                            badgeLayout.deleteButton.visibility = View.VISIBLE

                            val updatedDraggableViewPositionX = badgeLayout.draggableView.x + badgeLayout.draggableView.badgeView.x
                            val badgeCenterX = updatedDraggableViewPositionX + badgeLayout.dimension.iconSize / 2
                            // The side follows the icon centre's share of the screen width: centre
                            // 500 of width 1080 gives about 0.46, which is LEFT.
                            val progress = (badgeCenterX / badgeLayout.viewWidth).toDouble()
                            val newDirection = if (progress <= 0.5) Direction.LEFT else Direction.RIGHT

                            // The badge switches only when the side changes, and the stored
                            // placement is updated to match when the campaign has earlyLoad data.
                            if (badgeLayout.direction != newDirection)
                            {
                                val direction = badgeLayout.direction
                                val campaign: Campaign = badgeLayout.campaign
                                when (direction) {
                                    Direction.RIGHT -> {
                                        (badgeLayout.draggableView as ExpandableBadge).setBadgeDirection(Direction.LEFT)
                                        campaign.earlyLoad?.botBadgePlacement = "topLeft"
                                    }

                                    Direction.LEFT -> {
                                        (badgeLayout.draggableView as ExpandableBadge).setBadgeDirection(Direction.RIGHT)
                                        campaign.earlyLoad?.botBadgePlacement = "topRight"
                                    }
                                }
                            }
                        }
                        true
                    }

                    MotionEvent.ACTION_UP -> {
                        // dragging is cleared before snapToEdge, which does nothing while it is
                        // still set.
                        if(draggableLayout.dragging) {
                            draggableLayout.dragging = false
                            val draggableViewPositionCenterX =
                                badgeLayout.draggableView.x + badgeLayout.draggableView.badgeView.x
                            val draggableViewPositionCenterY =
                                badgeLayout.draggableView.y + badgeLayout.draggableView.badgeView.y
                            // The distance runs from the icon's top-left corner to the delete
                            // button's x and y, and it is truncated to an integer before being
                            // compared with dragThreshold.
                            val deleteHorizontalDistanceCount =
                                (draggableViewPositionCenterX - badgeLayout.deleteButton.x).toDouble().pow(2.0)
                            val deleteVerticalDistanceCount =
                                (draggableViewPositionCenterY - badgeLayout.deleteButton.y).toDouble().pow(2.0)
                            val finialDragDistance =
                                sqrt(deleteHorizontalDistanceCount + deleteVerticalDistanceCount)
                            if (finialDragDistance.toInt() < badgeLayout.dimension.dragThreshold) {
                                // Within the threshold the callback is passed to p0_2.c with 3;
                                // farther away the badge animates back to its edge.
                                p0_2.c(badgeLayout.actionListener, null,  3)
                            } else {
                                badgeLayout.snapToEdge(false)
                            }
                            badgeLayout.deleteButton.visibility = View.GONE
                            true
                        } else {
                            // A touch that never passed the slop calls dismiss on the callback and
                            // returns false, leaving the event unconsumed.
                            draggableLayout.actionListener.dismiss()
                            false
                        }
                    }

                    else -> false
                }
            }

            else -> {
                val tapTracker = owner as TapTracker
                if(event.action == MotionEvent.ACTION_UP) {
                    val now = System.currentTimeMillis()
                    val tapDuration = now - tapTracker.lastTapTime
                    // A gap outside 0 to 300 ms, including a negative one after a clock change,
                    // clears doubleTap before onTap runs, so a release within 300 ms of the
                    // previous one reaches onTap with doubleTap still set from that earlier
                    // release.
                    if (tapDuration !in 0L..300L) {
                        tapTracker.doubleTap = false
                    }
                    tapTracker.onTap()
                    tapTracker.doubleTap = true
                    tapTracker.lastTapTime = System.currentTimeMillis()
                }
                // Returning false lets the view's own handling still receive the event.
                false
            }
        }
}
