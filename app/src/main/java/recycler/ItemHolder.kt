package recycler

import android.view.View

/** A bound list item: its view, adapter position and state flags. */
open class ItemHolder(val itemView: View) {
    var position = -1
    var flags = 0

    fun shouldIgnore() = flags and 128 != 0

    fun isRemoved() = flags and 8 != 0

    fun addFlags(f: Int) {
        flags = flags or f
    }

    fun offsetPosition(offset: Int, applyToPreLayout: Boolean) {
        position += offset
    }
}
