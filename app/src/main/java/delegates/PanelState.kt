package delegates

import androidx.appcompat.view.menu.MenuBuilder

/** A window feature panel and the menu it shows. */
class PanelState(val featureId: Int) {
    var menu: MenuBuilder? = null
}
