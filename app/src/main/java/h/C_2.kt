package h

import android.view.Menu
import android.view.View

/** A toolbar action bar: its toolbar's menu presenter ([c].a) and the window's panel callback [d]. */
class C_2(@JvmField val c: Bar, @JvmField val d: PanelCallback) {
    class Bar(@JvmField val a: n.k_2)

    /** The panel part of the window callback; a menu may be absent. */
    interface PanelCallback {
        fun onPanelClosed(featureId: Int, menu: Menu?)
        fun onPreparePanel(featureId: Int, view: View?, menu: Menu?): Boolean
        fun onMenuOpened(featureId: Int, menu: Menu?): Boolean
    }
}
