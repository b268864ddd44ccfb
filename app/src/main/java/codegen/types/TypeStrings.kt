package codegen.types

import jvmtypes.JvmType
import jvmtypes.JvmTypeMapping

object TypeStrings {
    /** A primitive or JVM type prints as its JVM descriptor, e.g. "I" for int. */
    @JvmStatic
    fun describe(type: TypeConstant): String = when (type) {
        is PrimitiveType -> type.kind.descriptor.toString()
        is JvmType -> JvmTypeMapping.toDescriptorString(type)
        else -> type.javaClass.name
    }
}
