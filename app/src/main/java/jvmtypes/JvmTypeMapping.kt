package jvmtypes

/** Makes and prints JVM types; [CONFIGURATION] is the mapping the type mapper uses. */
object JvmTypeMapping {
    @JvmField
    val CONFIGURATION: JvmTypeMapping = this

    private val primitives = listOf(
        JvmType.BOOLEAN, JvmType.CHAR, JvmType.BYTE, JvmType.SHORT, JvmType.INT, JvmType.FLOAT, JvmType.LONG, JvmType.DOUBLE,
    )

    /** Parses a descriptor such as "I", "[I" or "Ljava/lang/String;". */
    @JvmStatic
    fun createFromString(desc: String): JvmType {
        require(desc.isNotEmpty()) { "empty descriptor" }
        return when (desc[0]) {
            '[' -> JvmType.Array(createFromString(desc.substring(1)))
            'L' -> {
                require(desc.endsWith(";")) { "bad descriptor: $desc" }
                JvmType.Object(desc.substring(1, desc.length - 1))
            }
            else -> primitives.firstOrNull { it.desc == desc[0] && desc.length == 1 }
                ?: throw IllegalArgumentException("bad descriptor: $desc")
        }
    }

    @JvmStatic
    fun createObjectType(internalName: String): JvmType = JvmType.Object(internalName)

    @JvmStatic
    fun toDescriptorString(type: JvmType): String = when (type) {
        is JvmType.Primitive -> type.desc.toString()
        is JvmType.Object -> "L" + type.internalName + ";"
        is JvmType.Array -> "[" + toDescriptorString(type.elementType)
    }

    /** A primitive becomes its wrapper class when [box] is set (or the use is nullable); other types stay. */
    @JvmStatic
    fun boxType(type: Any, box: Boolean): JvmType {
        val jvmType = type as JvmType
        return if (box && jvmType is JvmType.Primitive) createObjectType(jvmType.boxName) else jvmType
    }
}
