/*
 * Stores only the enum class of an entries array. On deserialization, readResolve swaps itself for
 * a fresh list that EnumEntriesFactory builds from that class's current constants.
 */
package app.enums

import entries.EnumEntriesFactory
import java.io.Serializable

class EnumEntriesSerialized(entries: Array<out Enum<*>>) : Serializable {

    @JvmField
    val enumClass: Class<*> = entries.javaClass.componentType!!
    
    private fun readResolve(): Any {
        val enumConstants: Array<Enum<*>> = enumClass.enumConstants as Array<Enum<*>>
        return EnumEntriesFactory.create(enumConstants)
    }

    private companion object {
        private const val serialVersionUID: Long = 0L
    }
}
