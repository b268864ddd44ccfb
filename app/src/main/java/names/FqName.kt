package names

/** A fully qualified name such as kotlin.collections.List; the root package has the empty name. */
data class FqName(private val text: String) {
    fun isRoot(): Boolean = text.isEmpty()

    fun asString(): String = text

    /** The name with [name] appended as its last segment. */
    fun child(name: String): FqName = FqName(if (isRoot()) name else "$text.$name")

    override fun toString(): String = text
}
