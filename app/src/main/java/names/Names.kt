package names

/** A dotted name such as kotlin.internal.NoInfer; equal when the text is. */
data class QualifiedName(val fqName: String)

/** A simple name of a declaration or parameter; a special one, such as <init>, is in angle brackets. */
data class CodeLocation(val identifier: String) {
    val special: Boolean get() = identifier.startsWith("<")

    fun asString(): String = identifier
}
