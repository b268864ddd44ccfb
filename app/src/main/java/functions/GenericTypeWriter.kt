package functions

import codegen.types.Flags
import types.Type

/** Told each type a type mapping produces, with its JVM form and the mapping mode. */
interface GenericTypeWriter {
    fun write(type: Type, jvmType: Any, mode: Flags)

    /** The same, from the JVM type mapping, which writes with the default flags. */
    fun write(type: Type, jvmType: Any, mode: jvmtypes.TypeMappingMode) = write(type, jvmType, Flags.DEFAULT)
}
