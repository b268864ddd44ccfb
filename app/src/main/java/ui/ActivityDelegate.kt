package ui

import android.view.Window
import menu.MenuModel

/** An activity's window host as menus see it. */
interface ActivityDelegate {
    val window: Window

    fun closeActionMenu(menu: MenuModel)
}
