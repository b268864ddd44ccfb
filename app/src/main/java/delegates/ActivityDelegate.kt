package delegates

import android.view.Menu
import android.view.Window

/** An activity's window delegate: its panels and action bar. */
abstract class ActivityDelegate(val window: Window) {
    var panels: Array<PanelState?>? = null
    var hasActionBar = false
    var isDestroyed = false

    abstract fun callOnPanelClosed(featureId: Int, panel: PanelState?, menu: Menu?)

    abstract fun closePanel(panel: PanelState, doCallback: Boolean)
}
