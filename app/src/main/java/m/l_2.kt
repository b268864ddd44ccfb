package m

import android.content.Context
import androidx.appcompat.view.menu.MenuBuilder

/** A menu: [k] its root menu, [c] closes it. */
open class l_2(context: Context) : MenuBuilder(context) {
    fun k(): l_2 = rootMenu as l_2

    fun c(allMenusAreClosing: Boolean) = close(allMenusAreClosing)
}
