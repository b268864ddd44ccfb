/*
 * Gives host views accessibility behaviour chosen by the constructor's kind, which each override
 * switches on. For kind 0 the host must be a NestedScrollView: events and node info present it as
 * a ScrollView with its scroll position and range, and scroll actions page it up or down by one
 * visible height. Other kinds edit the node after the delegate fills it: they clear collection
 * info, mark it not scrollable, drop the parent link, or take the class name from an
 * AccessibilityRole stored on the host.
 */
package R

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ScrollView
import androidx.core.view.b_2
import androidx.core.widget.NestedScrollView
import com.facebook.react.uimanager.ReactAccessibilityDelegate.AccessibilityRole
import kotlin.math.max
import kotlin.math.min
import nodeinfo.NodeActions
import nodeinfo.NodeInfoCompat

class ViewAccessibilityDelegate(@JvmField val kind: Int) :
    b_2() {
    /**
     * Every branch calls super first; kind 0 then overwrites the class name and scroll fields,
     * kind 5 may replace the class name, and other kinds leave the event as super built it.
     */
    override fun c(host: View, event: AccessibilityEvent) {
        when (kind) {
            0 -> {
                super.c(host, event)
                host as NestedScrollView
                event.setClassName(ScrollView::class.java.name)
                val scrollable = host.getScrollRange() > 0
                event.setScrollable(scrollable)
                event.setScrollX(host.getScrollX())
                event.setScrollY(host.getScrollY())
                event.setMaxScrollX(host.getScrollX())
                event.setMaxScrollY(host.getScrollRange())
            }
            5 -> {
                super.c(host, event)
                // Only a host tagged with an AccessibilityRole under this key gets its event class
                // name replaced; other hosts keep the default.
                val tag = host.getTag(com.facebook.react.R.id.accessibility_role)
                if (tag is AccessibilityRole) {
                    event.setClassName(AccessibilityRole.getValue(tag))
                }
            }
            else -> {
                super.c(host, event)
            }
        }
    }

    override fun d(info: NodeInfoCompat, host: View) {
        val kind = kind
        val delegate: View.AccessibilityDelegate = this.a
        when (kind) {
            0 -> {
                // Each branch first lets the View.AccessibilityDelegate in delegate initialize the
                // platform node, then edits it through info or the raw node.
                delegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo)
                host as NestedScrollView
                info.setClassName(ScrollView::class.java.name)
                // A disabled host still reports as a ScrollView but gets no scrollable flag or
                // scroll actions.
                if (!host.isEnabled) return
                val range = host.getScrollRange()
                if (range <= 0) return
                info.setScrollable(true)
                // Backward and up are offered only below the top, and forward and down only while
                // scrollY is under the range; at scrollY 0 with range 800 only forward and down
                // appear.
                if (host.getScrollY() > 0) {
                    info.addAction(NodeActions.SCROLL_BACKWARD)
                    info.addAction(NodeActions.SCROLL_UP)
                }
                if (host.getScrollY() >= range) return
                info.addAction(NodeActions.SCROLL_FORWARD)
                info.addAction(NodeActions.SCROLL_DOWN)
            }

            1 -> {
                val nodeInfo: AccessibilityNodeInfo = info.nodeInfo
                delegate.onInitializeAccessibilityNodeInfo(host, nodeInfo)
                nodeInfo.collectionInfo = null
            }

            3 -> {
                val nodeInfo: AccessibilityNodeInfo = info.nodeInfo
                delegate.onInitializeAccessibilityNodeInfo(host, nodeInfo)
                nodeInfo.collectionInfo = null
            }

            2 -> {
                delegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo)
                info.setScrollable(false)
            }

            4 -> {
                val nodeInfo: AccessibilityNodeInfo = info.nodeInfo
                delegate.onInitializeAccessibilityNodeInfo(host, nodeInfo)
                // For these two importantForAccessibility values the node's parent link is
                // removed.
                if (host.importantForAccessibility == 4 || host.importantForAccessibility == 2) {
                    nodeInfo.setParent(null)
                }
            }

            else -> {
                delegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo)
                // A host without a role tag keeps the class name the delegate gave it.
                val view = AccessibilityRole.fromViewTag(host)
                if (view != null) {
                    info.setClassName(AccessibilityRole.getValue(view))
                }
            }
        }
    }

    override fun g(host: View, action: Int, args: Bundle?): Boolean {
        val kind = kind
        when (kind) {
            0 -> {
                // The superclass gets each action first, and only actions it does not consume
                // reach the paging below; other kinds return its result directly.
                if (super.g(host, action, args)) return true
                host as NestedScrollView
                if (!host.isEnabled) return false
                var height = host.getHeight()
                val rect = Rect()
                // Prefer the visible height when the view is not transformed.
                if (host.matrix.isIdentity && host.getGlobalVisibleRect(rect)) {
                    height = rect.height()
                }
                return when (action) {
                    8192, android.R.id.accessibilityActionScrollUp -> {
                        // A page is the height minus vertical padding: height 1000 with 20 top and
                        // 20 bottom gives 960, so from scrollY 500 the target is max(500 - 960, 0)
                        // = 0 and the view scrolls by -500.
                        val page = height - host.getPaddingBottom() - host.getPaddingTop()
                        val i = max(host.getScrollY() - page, 0)
                        // Returning false when the target equals the current position reports
                        // nothing to scroll; the x delta of -scrollX also brings horizontal scroll
                        // back to 0.
                        if (i == host.getScrollY()) false else {
                            host.smoothScrollBy(0 - host.getScrollX(), i - host.getScrollY()); true
                        }
                    }
                    4096, android.R.id.accessibilityActionScrollDown -> {
                        val page = height - host.getPaddingBottom() - host.getPaddingTop()
                        // Paging down stops at the scroll range: scrollY 300, page 960 and range
                        // 800 give a target of 800.
                        val i = min(
                            host.getScrollY() + page,
                            host.getScrollRange()
                        )
                        if (i == host.getScrollY()) false else {
                            host.smoothScrollBy(0 - host.getScrollX(), i - host.getScrollY()); true
                        }
                    }
                    else -> false
                }
            }
            else -> return super.g(host, action, args)
        }
    }
}
