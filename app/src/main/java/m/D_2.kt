package m

import android.content.Context

/** A sub menu of [z], opened from the item [A]. */
class D_2(context: Context, @JvmField val z: l_2, @JvmField val A: Item) : l_2(context) {
    override fun getRootMenu() = z.rootMenu

    class Item(@JvmField val a: Int)
}
