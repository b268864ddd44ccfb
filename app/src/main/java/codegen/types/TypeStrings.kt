package codegen.types

object TypeStrings {
    /** A primitive prints as its JVM descriptor, e.g. "I" for int. */
    @JvmStatic
    fun describe(type: TypeConstant): String = when (type) {
        is PrimitiveType -> type.kind.descriptor.toString()
        else -> type.javaClass.name
    }
}
