/*
 * Value holder whose equality, hash and string form depend on both bounds. Because the bounds are
 * typed Any?, comparison defers to each bound's own equals.
 */
package dorviza

/**
 * Represents a pair of upper and lower type approximations
 */
class ApproximationBounds(val lower: Any?, val upper: Any?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApproximationBounds) return false

        if (lower != other.lower) return false
        if (upper != other.upper) return false

        return true
    }

    override fun hashCode(): Int {
        // A null bound hashes as 0.
        var result = lower?.hashCode() ?: 0
        result = 31 * result + (upper?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ApproximationBounds(lower=$lower, upper=$upper)"
    }
}
