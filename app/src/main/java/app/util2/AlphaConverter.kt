package app.util2

import kotlin.math.roundToInt

object AlphaConverter {
    /** An alpha computed on the 0 to 255 scale, rounded and kept within it. */
    fun convert(alpha: Float): Int = alpha.roundToInt().coerceIn(0, 255)
}
