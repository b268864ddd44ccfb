package app.shadow

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

object ShadowMath {
    /**
     * A corner radius grown by a box-shadow's spread, as CSS draws it: a radius smaller than the
     * spread grows by less (spread × (1 + (r − 1)³), r = radius / spread), so a sharp corner stays
     * sharp; the result is never negative.
     */
    fun expand(radius: Float, spread: Float): Float {
        val distance = abs(spread)
        val grow = if (distance > 0f && radius < distance) spread * (1 + (radius / distance - 1).pow(3)) else spread
        return max(radius + grow, 0f)
    }
}
