/*
 * Models JVM types as a closed set of primitive, object and array cases. Their descriptor text
 * comes from JvmTypeMapping, so Array(INT) gives "[I".
 */
package jvmtypes

import codegen.types.TypeConstant

/** A JVM type: a primitive, an object type by internal name, or an array. */
sealed class JvmType : TypeConstant() {
    /**
     * No case overrides equals, so types compare by identity: two Object instances with the same
     * internal name are not equal.
     */
    class Primitive(@JvmField val desc: Char, @JvmField val boxName: String) : JvmType()

    class Object(@JvmField val internalName: String) : JvmType()

    class Array(@JvmField val elementType: JvmType) : JvmType()

    val descriptor: String
        get() = JvmTypeMapping.toDescriptorString(this)

    companion object {
        @JvmField val BOOLEAN = Primitive('Z', "java/lang/Boolean")
        @JvmField val CHAR = Primitive('C', "java/lang/Character")
        @JvmField val BYTE = Primitive('B', "java/lang/Byte")
        @JvmField val SHORT = Primitive('S', "java/lang/Short")
        @JvmField val INT = Primitive('I', "java/lang/Integer")
        @JvmField val FLOAT = Primitive('F', "java/lang/Float")
        @JvmField val LONG = Primitive('J', "java/lang/Long")
        @JvmField val DOUBLE = Primitive('D', "java/lang/Double")
    }
}
