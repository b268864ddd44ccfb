package app.compat.util

/** The horizontal and vertical radius of one corner. */
data class CornerPoint(val x: Float, val y: Float)

/** The radii of a box's four corners. */
class CornerRadii(val topLeft: CornerPoint, val topRight: CornerPoint, val bottomLeft: CornerPoint, val bottomRight: CornerPoint) {
    /** Whether any corner is rounded at all. */
    val hasCorners: Boolean
        get() = listOf(topLeft, topRight, bottomLeft, bottomRight).any { it.x > 0f || it.y > 0f }
}
