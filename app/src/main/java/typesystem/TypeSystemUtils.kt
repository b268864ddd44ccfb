package typesystem

import descriptors.ClassDescriptor
import names.FqName
import types.KotlinType
import types.TypeConstructor

/** Questions about types. */
object TypeSystemUtils {
    @JvmStatic
    fun isClassTypeConstructor(constructor: TypeConstructor): Boolean = constructor.declarationDescriptor is ClassDescriptor

    @JvmStatic
    fun isNullableType(type: KotlinType): Boolean = type.isMarkedNullable

    /** Whether the type carries an annotation of the class named [fqName]. */
    @JvmStatic
    fun hasAnnotation(type: KotlinType, fqName: FqName): Boolean =
        type.annotations.any { it.annotationClass.java.name == fqName.asString() }
}
