package m

import android.view.MenuItem

/** Menu callback: an item was selected (w) or the menu changed mode (k). */
interface w_2 {
    fun w(menu: l_2?, item: MenuItem?): Boolean
    fun k(menu: l_2?)
}
