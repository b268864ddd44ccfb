/*
 * Exposes a list view's children, per-pass state, cached views and layout callbacks as plain
 * fields that an adapter-update handler changes directly. Children reads straight from the host
 * group, the Recycler cache is an ordered list trimmed by index, and Layout receives item ranges
 * for adds, removes, updates and moves.
 */
package recycler

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** A list view's internals as its adapter-update callback reaches them. */
abstract class RecyclerHost(context: Context) : ViewGroup(context) {
    class Children(private val host: ViewGroup) {
        val hiddenViews: MutableList<View> = ArrayList()

        fun getUnfilteredChildCount() = host.childCount

        fun getUnfilteredChildAt(index: Int): View = host.getChildAt(index)
    }

    class State {
        var structureChanged = false
    }

    class Recycler {
        val cachedViews: MutableList<ItemHolder?> = ArrayList()

        /**
         * Removing by index shifts later entries down, so a loop that recycles while walking the
         * cache must go backwards or not advance its index.
         */
        fun recycleCachedViewAt(index: Int) {
            cachedViews.removeAt(index)
        }
    }

    interface Layout {
        fun onItemsAdded(positionStart: Int, itemCount: Int)
        fun onItemsRemoved(positionStart: Int, itemCount: Int)
        fun onItemsUpdated(positionStart: Int, itemCount: Int)
        fun onItemsMoved(from: Int, to: Int)
    }

    val e = Children(this)
    val i0 = State()
    val b = Recycler()
    var l0 = false
    var m0 = false
    abstract val q: Layout

    companion object {
        /** The holder of a child view. */
        @JvmStatic
        fun I(view: View?): ItemHolder? = (view?.layoutParams as? ItemLayoutParams)?.holder
    }
}
