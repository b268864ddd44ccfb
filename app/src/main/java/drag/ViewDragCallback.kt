package drag

import android.view.View

/**
 * What a drawer's drag helper (W.e_2) reports as a drag goes on; views are captured only where
 * [tryCaptureView] allows, and by default no view moves.
 */
abstract class ViewDragCallback {
    /** A drag began at an edge. */
    open fun onEdgeTouched(edgeFlags: Int, pointerId: Int) {}

    /** An edge was touched before any drag. */
    open fun postIdleCheck() {}

    /** A view was captured for dragging. */
    open fun onDrawerPeekCleared(edgeFlags: Int, toCapture: View) {}

    /** The drag state changed: 0 idle, 1 dragging, 2 settling. */
    open fun onViewDragStateChanged(state: Int) {}

    open fun onViewPositionChanged(changedView: View, left: Int, top: Int) {}

    open fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {}

    open fun clampViewPositionHorizontal(left: Int, view: View): Int = 0

    open fun clampViewPositionVertical(top: Int, view: View): Int = 0

    open fun getViewHorizontalDragRange(view: View): Int = 0

    abstract fun tryCaptureView(pointerId: Int, childView: View): Boolean
}
