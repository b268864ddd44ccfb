package checker

import types.KotlinType
import types.TypeConstructor

/** The type system operations the type mapping needs. */
class SimpleTypeSystemContext private constructor() {
    fun typeConstructor(type: KotlinType): TypeConstructor = type.constructor

    companion object {
        @JvmField
        val INSTANCE = SimpleTypeSystemContext()
    }
}
