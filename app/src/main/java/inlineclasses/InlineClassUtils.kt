package inlineclasses

import types.KotlinType

/** The inline (value) classes known, each with the type it wraps. */
object InlineClassUtils {
    @JvmField
    val underlyingTypes: MutableMap<Any, KotlinType> = HashMap()

    @JvmStatic
    fun isInlineClass(descriptor: Any?): Boolean = descriptor != null && underlyingTypes.containsKey(descriptor)
}
