package jvmnames

import builtins.KotlinBuiltIns

/** The JVM primitive types with their descriptors, by Kotlin primitive type. */
enum class JvmPrimitiveType(@JvmField val primitiveType: KotlinBuiltIns.PrimitiveType, @JvmField val desc: String) {
    BOOLEAN(KotlinBuiltIns.PrimitiveType.BOOLEAN, "Z"),
    CHAR(KotlinBuiltIns.PrimitiveType.CHAR, "C"),
    BYTE(KotlinBuiltIns.PrimitiveType.BYTE, "B"),
    SHORT(KotlinBuiltIns.PrimitiveType.SHORT, "S"),
    INT(KotlinBuiltIns.PrimitiveType.INT, "I"),
    FLOAT(KotlinBuiltIns.PrimitiveType.FLOAT, "F"),
    LONG(KotlinBuiltIns.PrimitiveType.LONG, "J"),
    DOUBLE(KotlinBuiltIns.PrimitiveType.DOUBLE, "D");

    companion object {
        @JvmField
        val BY_PRIMITIVE_TYPE: Map<KotlinBuiltIns.PrimitiveType, JvmPrimitiveType> = values().associateBy { it.primitiveType }

        /** Throws the error for a null where a JVM primitive type was needed; [index] tells which. */
        @JvmStatic
        fun reportNull(index: Int) {
            throw IllegalStateException("@NotNull method jvmnames/JvmPrimitiveType must not return null ($index)")
        }
    }
}
