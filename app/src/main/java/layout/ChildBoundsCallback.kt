package layout

import android.view.View

/** The bounds a layout checks its children's visibility against. */
interface ChildBoundsCallback {
    fun getChildView(index: Int): View?

    fun getViewTopEdge(child: View): Int

    fun getViewBottomEdge(child: View): Int

    fun getScrollPosition(): Int

    fun getScrollRange(): Int
}
