package menu

/** Told when a menu closes and asked to open an overflow menu. */
interface MenuStateCallback {
    fun onMenuChanged(menu: MenuModel, closing: Boolean)

    fun openOverflowMenu(menu: MenuModel): Boolean
}
