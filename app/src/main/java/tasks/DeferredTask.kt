package tasks

import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import menus.ShownMenuInfo

/**
 * Kind 12: a hovered menu item after its delay: the next open submenu closes, and an item with a
 * submenu opens it.
 */
class DeferredTask(
    val owner: Any?,
    val next: Any?,
    val item: Any?,
    val menu: Any?,
    val kind: Int,
    val flag: Boolean,
) : Runnable {
    override fun run() {
        when (kind) {
            12 -> {
                (next as ShownMenuInfo?)?.menu?.close(false)
                val menuItem = item as MenuItem
                if (menuItem.isEnabled && menuItem.hasSubMenu()) {
                    (menu as MenuBuilder).performItemAction(menuItem, 4)
                }
            }
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
