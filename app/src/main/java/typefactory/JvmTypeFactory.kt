package typefactory

import codegen.types.Flags
import functions.GenericTypeWriter
import types.Type

/** Collects the JVM forms a type mapping writes, in order, as a generic signature. */
class JvmTypeFactory : GenericTypeWriter {
    val signature = StringBuilder()

    override fun write(type: Type, jvmType: Any, mode: Flags) {
        signature.append(jvmType)
    }

    companion object {
        @JvmField
        val INSTANCE = JvmTypeFactory()
    }
}
