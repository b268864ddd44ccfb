package types

import inlineclasses.InlineClassUtils

/** Expands inline class types to the types they wrap. */
object InlineClassTypes {
    /**
     * The type an inline class type wraps, unwrapped again while that is an inline class too;
     * null when the type is not an inline class or the chain loops back ([visited]).
     */
    @JvmStatic
    fun expandedType(type: KotlinType, visited: HashSet<Any?>): KotlinType? {
        val descriptor = type.constructor.declarationDescriptor ?: return null
        if (!visited.add(descriptor)) return null
        val underlying = InlineClassUtils.underlyingTypes[descriptor] ?: return null
        val inner = underlying.makeNullableAsSpecified(underlying.isMarkedNullable || type.isMarkedNullable)
        return if (InlineClassUtils.isInlineClass(inner.constructor.declarationDescriptor)) expandedType(inner, visited) else inner
    }
}
