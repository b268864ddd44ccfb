package menus

import android.os.Handler

/** A popup showing a menu and its open submenus; hover actions are posted on [handler]. */
open class CascadingPopup(val handler: Handler) {
    val showingMenus: MutableList<ShownMenuInfo> = ArrayList()
}
