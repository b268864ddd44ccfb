package app.io

/** A normalized file path: "/" separated [segments], absolute when [isAbsolute]. */
class FilePath(@JvmField val isAbsolute: Boolean, @JvmField val segments: List<String>) {
    override fun toString(): String = (if (isAbsolute) "/" else "") + segments.joinToString("/")

    override fun equals(other: Any?): Boolean = other is FilePath && other.toString() == toString()

    override fun hashCode(): Int = toString().hashCode()
}
