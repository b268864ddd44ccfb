package drawable

import android.graphics.drawable.ColorDrawable
import android.view.View

/** A popup's solid background, drawn behind the view the popup hangs from. */
open class PopupBackground(color: Int) : ColorDrawable(color) {
    /** Takes on [state], or the anchor's drawable state, and redraws. */
    fun refresh(anchor: View, state: IntArray?) {
        setState(state ?: anchor.drawableState)
        invalidateSelf()
    }
}
