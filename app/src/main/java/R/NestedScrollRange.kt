package R

import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import kotlin.math.max

/**
 * How far the content can scroll: the child's height with its margins past the padded viewport
 * (NestedScrollView keeps its own version package-private).
 */
internal fun NestedScrollView.getScrollRange(): Int {
    if (childCount == 0) return 0
    val child = getChildAt(0)
    val params = child.layoutParams as FrameLayout.LayoutParams
    return max(0, child.height + params.topMargin + params.bottomMargin - (height - paddingTop - paddingBottom))
}
