package androidx.fragment.app

/** A fragment host's menu provider: [a] answers whether it handled a selected item. */
class C_2(@JvmField val a: ItemHandler) {
    fun interface ItemHandler {
        fun o(): Boolean
    }
}
