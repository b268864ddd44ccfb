package writers

import codegen.types.Flags
import functions.GenericTypeWriter
import types.Type

/** Writes nothing: used where a type is mapped only for its JVM form. */
class NoOpGenericTypeWriter private constructor() : GenericTypeWriter {
    override fun write(type: Type, jvmType: Any, mode: Flags) {}

    companion object {
        @JvmField
        val INSTANCE = NoOpGenericTypeWriter()
    }
}
