package menu

import android.view.Menu

/** A menu whose changes and item selections are reported to callbacks. */
interface MenuModel : Menu
