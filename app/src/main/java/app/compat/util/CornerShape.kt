package app.compat.util

import android.content.Context
import android.view.View
import kotlin.math.min

/** Corner radii given for the start and end sides, as a style sets them. */
class CornerShape(val topStart: Float, val topEnd: Float, val bottomStart: Float, val bottomEnd: Float) {
    /**
     * Places the radii for the layout direction (start is right in RTL) and keeps each within half
     * the box's width and height.
     */
    fun resolve(layoutDirection: Int, context: Context, width: Float, height: Float): CornerRadii {
        fun corner(radius: Float) = CornerPoint(min(radius, width / 2), min(radius, height / 2))
        return if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            CornerRadii(corner(topEnd), corner(topStart), corner(bottomEnd), corner(bottomStart))
        } else {
            CornerRadii(corner(topStart), corner(topEnd), corner(bottomStart), corner(bottomEnd))
        }
    }
}
