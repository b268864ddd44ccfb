package builtins

import descriptors.ClassDescriptor
import names.QualifiedName
import resolve.DescriptorUtils
import types.KotlinType
import types.Type

/** The built-in classes a type is checked against. */
object PrimitiveTypes {
    @JvmField
    val unit = QualifiedName("kotlin.Unit")
}

object BuiltIns {
    /**
     * A Kotlin type is checked by the qualified name of its class; another type renders as that
     * name, with ? when it is nullable.
     */
    @JvmStatic
    fun isConstructedFrom(type: Type, name: QualifiedName): Boolean {
        val descriptor = (type as? KotlinType)?.constructor?.declarationDescriptor as? ClassDescriptor
        return (descriptor?.let { DescriptorUtils.getFqName(it)?.asString() } ?: type.toString().removeSuffix("?")) == name.fqName
    }
}
