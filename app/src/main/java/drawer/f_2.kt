package drawer

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import com.facebook.react.uimanager.UIManagerHelper
import drawer2.DrawerSlideEvent
import listeners.DrawerListenerHolder
import W.e_2

/**
 * A drawer layout: content with drawers at the left and right edges, each moved by its own drag
 * helper ([f] left, [i] right); slides are reported to the listeners in [x].
 */
open class f_2(context: Context) : FrameLayout(context) {
    private val leftCallback = DrawerViewDragCallback(this, Gravity.LEFT)
    private val rightCallback = DrawerViewDragCallback(this, Gravity.RIGHT)

    @JvmField
    val f = e_2(this, leftCallback)

    @JvmField
    val i = e_2(this, rightCallback)

    @JvmField
    val x: MutableList<Any> = ArrayList()

    /** The drag state last reported: 0 idle, 1 dragging, 2 settling. */
    @JvmField
    var o = 0

    /** 0 lets the drawer on that side be dragged; any other value locks it. */
    var leftLockMode = 0
    var rightLockMode = 0

    init {
        leftCallback.dragHelper = f
        rightCallback.dragHelper = i
    }

    private fun absoluteGravity(drawer: View) =
        GravityCompat.getAbsoluteGravity((drawer.layoutParams as DrawerLayoutParams).gravity, layoutDirection)

    /** The drawer at the edge of [gravity], if any. */
    fun d(gravity: Int): View? {
        val edge = GravityCompat.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (l(child) && absoluteGravity(child) and Gravity.HORIZONTAL_GRAVITY_MASK == edge) return child
        }
        return null
    }

    fun g(drawer: View): Int = if (a(Gravity.LEFT, drawer)) leftLockMode else rightLockMode

    /** Whether [drawer] sits at the edge of [gravity]. */
    fun a(gravity: Int, drawer: View): Boolean = absoluteGravity(drawer) and gravity == gravity

    /** Closes [drawer] at once: moves it off screen and hides it. */
    fun b(drawer: View) {
        val params = drawer.layoutParams as DrawerLayoutParams
        val dx = (drawer.width * params.onScreen).toInt()
        drawer.offsetLeftAndRight(if (a(Gravity.LEFT, drawer)) -dx else dx)
        o(drawer, 0f)
        drawer.visibility = View.INVISIBLE
    }

    /** Sets how far [drawer] is open and reports the slide to the listeners. */
    fun o(drawer: View, offset: Float) {
        val params = drawer.layoutParams as DrawerLayoutParams
        if (offset == params.onScreen) return
        params.onScreen = offset
        for (index in x.size - 1 downTo 0) {
            val listener = x[index] as DrawerListenerHolder
            val view = listener.view
            listener.eventDispatcher.dispatchEvent(DrawerSlideEvent(view.id, UIManagerHelper.getSurfaceId(view), offset).toReactEvent())
        }
    }

    /** An open drawer alone is read by accessibility services; closed, the content is read instead. */
    fun q(drawer: View, open: Boolean) {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val important = (!open && !l(child)) || (open && child === drawer)
            child.importantForAccessibility =
                if (important) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
    }

    /** An open, unlocked drawer offers accessibility services a dismiss action that closes it. */
    fun p(drawer: View) {
        val dismiss = AccessibilityActionCompat.ACTION_DISMISS
        ViewCompat.removeAccessibilityAction(drawer, dismiss.id)
        if ((drawer.layoutParams as DrawerLayoutParams).openState and 1 == 1 && g(drawer) == 0) {
            ViewCompat.replaceAccessibilityAction(drawer, dismiss, null) { view, _ ->
                b(view)
                true
            }
        }
    }

    companion object {
        /** Whether [child] is a drawer: laid out against the left or right edge. */
        @JvmStatic
        fun l(child: View): Boolean {
            val params = child.layoutParams as? DrawerLayoutParams ?: return false
            val gravity = GravityCompat.getAbsoluteGravity(params.gravity, child.layoutDirection)
            return gravity and Gravity.LEFT == Gravity.LEFT || gravity and Gravity.RIGHT == Gravity.RIGHT
        }
    }
}
