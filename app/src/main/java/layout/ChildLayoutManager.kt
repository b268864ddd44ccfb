package layout

import android.view.View

/** A layout manager as the bounds callback reads it. */
interface ChildLayoutManager {
    val width: Int

    fun getChildAt(index: Int): View?

    fun getStartPadding(): Int

    fun getEndPadding(): Int
}
