package typeutils

import builtins.KotlinBuiltIns
import descriptors.ClassDescriptor
import descriptors.ClassKind
import descriptors.TypeParameterDescriptor
import types.KotlinType
import types.TypeProjectionImpl
import types.Variance

/** Operations on types. */
object TypeUtils {
    @JvmStatic
    fun getBuiltIns(type: KotlinType): KotlinBuiltIns = KotlinBuiltIns.INSTANCE

    @JvmStatic
    fun asTypeProjection(type: KotlinType): TypeProjectionImpl = TypeProjectionImpl(type, Variance.INVARIANT)

    /** The same type with no type arguments. */
    @JvmStatic
    fun eraseTypeArguments(type: KotlinType): KotlinType =
        KotlinType(type.constructor, emptyList(), type.isMarkedNullable, type.annotations)

    /** The first upper bound that is a class other than an interface, else the first bound. */
    @JvmStatic
    fun getRepresentativeUpperBound(parameter: TypeParameterDescriptor): KotlinType {
        val bounds = parameter.upperBounds
        return bounds.firstOrNull {
            val descriptor = it.constructor.declarationDescriptor
            descriptor is ClassDescriptor && descriptor.kind != ClassKind.INTERFACE && descriptor.kind != ClassKind.ANNOTATION_CLASS
        } ?: bounds.first()
    }

    @JvmStatic
    fun makeNullable(type: KotlinType): KotlinType = type.makeNullableAsSpecified(true)
}
