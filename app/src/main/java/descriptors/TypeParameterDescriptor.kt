package descriptors

import types.KotlinType

/** A type parameter with its upper bounds, in declaration order. */
interface TypeParameterDescriptor {
    val upperBounds: List<KotlinType>
}
