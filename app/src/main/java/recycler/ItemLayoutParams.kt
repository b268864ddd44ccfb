package recycler

import android.view.ViewGroup

/** Layout params of a list item: its holder, and whether its decoration insets need measuring again. */
class ItemLayoutParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height) {
    var holder: ItemHolder? = null
    var insetsDirty = true
}
