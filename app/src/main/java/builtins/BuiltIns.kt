package builtins

import names.QualifiedName
import types.Type

/** The built-in classes a type is checked against. */
object PrimitiveTypes {
    @JvmField
    val unit = QualifiedName("kotlin.Unit")
}

object BuiltIns {
    /** A type renders as its class's qualified name, with ? when it is nullable. */
    @JvmStatic
    fun isConstructedFrom(type: Type, name: QualifiedName): Boolean =
        type.toString().removeSuffix("?") == name.fqName
}
