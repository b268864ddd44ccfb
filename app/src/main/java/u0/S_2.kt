package u0

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A list item's view holder. */
open class S_2(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val a: View get() = itemView

    fun n(recyclable: Boolean) = setIsRecyclable(recyclable)

    /** Whether the item is no longer in the adapter. */
    fun h(): Boolean = bindingAdapterPosition == RecyclerView.NO_POSITION
}
