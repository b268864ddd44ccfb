package menus

import androidx.appcompat.view.menu.MenuBuilder

/** One menu a cascading popup is showing. */
class ShownMenuInfo(val menu: MenuBuilder)
