package app.sheet

import android.view.View
import app.cache.DispatchTask
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** Keeps a bottom sheet settling towards [targetState], one animation frame at a time. */
class SheetHolder(@JvmField val behavior: BottomSheetBehavior<*>, private val view: View) {
    var isPosted = false
    var targetState = BottomSheetBehavior.STATE_COLLAPSED

    /** Posts the next settle step (DispatchTask kind 24) unless one is already posted. */
    fun continueSettling(state: Int) {
        targetState = state
        if (!isPosted) {
            isPosted = true
            view.postOnAnimation(DispatchTask(this, 24))
        }
    }
}
