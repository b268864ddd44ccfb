/*
 * Exposes an enum's constant array as a read-only List that looks elements up by ordinal instead
 * of scanning. When serialized, it is replaced by EnumEntriesSerialized, so reading it back
 * rebuilds the list from the enum class's current constants.
 */
package app.enums

import java.io.Serializable
import kotlin.collections.AbstractList

class EnumEntriesList<T : Enum<T>>(@JvmField val entries: Array<T>): AbstractList<T>(), Serializable {

    override fun contains(element: T): Boolean {
        // An element counts as present only if the slot at its ordinal holds that very constant.
        // getOrNull turns an ordinal past the array end into false.
        return entries.getOrNull(element.ordinal) === element
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Each constant sits at one slot only, so the last index equals the first.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)

    override val size: Int get() = entries.size

    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("Invalid index $index for size ${entries.size}")
        }
        return entries[index]
    }

    // Serialized as the enum class so that reading it back yields the current constants.
    private fun writeReplace(): Any = EnumEntriesSerialized(entries)
}
