package androidx.fragment.app

import android.view.Gravity
import app.sdk.SdkManager
import drawer.DrawerLayoutParams
import drawer.DrawerViewDragCallback

/** A runnable whose [kind] picks what it does with [target]. */
class E_2(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            7 -> peek(target as DrawerViewDragCallback)
            // The SDK's retry after a failed configuration: configure again with the same overrides.
            8 -> (target as SdkManager).let { it.configure(it.overrides) }
        }
    }

    /**
     * A while after an edge touch, the drawer of that edge slides in by the edge size so the user
     * sees it is there; a locked drawer or one already further in stays.
     */
    private fun peek(callback: DrawerViewDragCallback) {
        val layout = callback.drawerLayout
        val left = callback.gravity == Gravity.LEFT
        val drawer = layout.d(if (left) Gravity.LEFT else Gravity.RIGHT) ?: return
        val peekLeft = if (left) -drawer.width + callback.dragHelper.edgeSize else layout.width - callback.dragHelper.edgeSize
        if ((left && drawer.left < peekLeft || !left && drawer.left > peekLeft) && layout.g(drawer) == 0) {
            (drawer.layoutParams as DrawerLayoutParams).isPeeking = true
            callback.dragHelper.slide(drawer, peekLeft, drawer.top)
            layout.invalidate()
        }
    }
}
