package names

/** A dotted name such as kotlin.internal.NoInfer; equal when the text is. */
data class QualifiedName(val fqName: String)

/** A simple name of a declaration or parameter. */
data class CodeLocation(val identifier: String)
