package layout

import android.graphics.Rect
import android.view.ViewGroup

/** A child's layout params with the insets its decorations take. */
open class ChildLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField
    val decorInsets = Rect()
}
