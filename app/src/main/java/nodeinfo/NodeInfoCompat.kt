/*
 * Wraps a platform accessibility node in the androidx compat type and keeps the platform node
 * reachable. It also gives short names to four of the compat library's scroll actions.
 */
package nodeinfo

import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

/** A node info with the platform node it writes to in [nodeInfo]. */
@Suppress("DEPRECATION")
class NodeInfoCompat(val nodeInfo: AccessibilityNodeInfo) : AccessibilityNodeInfoCompat(nodeInfo)

/**
 * Each constant is the same instance as the compat library's action, so it compares equal to it.
 */
object NodeActions {
    val SCROLL_BACKWARD: AccessibilityActionCompat = AccessibilityActionCompat.ACTION_SCROLL_BACKWARD
    val SCROLL_UP: AccessibilityActionCompat = AccessibilityActionCompat.ACTION_SCROLL_UP
    val SCROLL_FORWARD: AccessibilityActionCompat = AccessibilityActionCompat.ACTION_SCROLL_FORWARD
    val SCROLL_DOWN: AccessibilityActionCompat = AccessibilityActionCompat.ACTION_SCROLL_DOWN
}
