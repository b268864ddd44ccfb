package dropdown

import android.view.View
import drawable.PopupBackground
import ui.layout.LayoutChangeListener

/** A popup over [anchorView]; its [popupBackground] is kept on the anchor's bounds at each layout. */
open class SearchPopupHost(@JvmField val anchorView: View, @JvmField var popupBackground: PopupBackground?) {
    init {
        anchorView.addOnLayoutChangeListener(LayoutChangeListener(this, 1))
    }
}
