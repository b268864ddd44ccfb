package menu

import android.view.MenuItem

/** Told of changes in a menu and of its selected items. */
interface MenuEventCallback {
    fun dispatchMenuChange(menu: MenuModel)

    fun dispatchMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean
}
