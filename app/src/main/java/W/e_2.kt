package W

import android.view.View
import android.view.ViewGroup
import androidx.customview.widget.ViewDragHelper
import drag.ViewDragCallback

/** A drawer's drag helper: a ViewDragHelper on [host] that reports to [callback]. */
class e_2(host: ViewGroup, callback: ViewDragCallback) {
    private val helper = ViewDragHelper.create(host, 1f, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = callback.tryCaptureView(pointerId, child)
        override fun onEdgeTouched(edgeFlags: Int, pointerId: Int) = callback.postIdleCheck()
        override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int) = callback.onEdgeTouched(edgeFlags, pointerId)
        override fun onViewCaptured(capturedChild: View, activePointerId: Int) =
            callback.onDrawerPeekCleared(activePointerId, capturedChild)
        override fun onViewDragStateChanged(state: Int) = callback.onViewDragStateChanged(state)
        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) =
            callback.onViewPositionChanged(changedView, left, top)
        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) =
            callback.onViewReleased(releasedChild, xvel, yvel)
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) =
            callback.clampViewPositionHorizontal(left, child)
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) =
            callback.clampViewPositionVertical(top, child)
        override fun getViewHorizontalDragRange(child: View) = callback.getViewHorizontalDragRange(child)
    })

    /** The drag state: 0 idle, 1 dragging, 2 settling. */
    val a: Int get() = helper.viewDragState

    /** The view being dragged, if any. */
    val t: View? get() = helper.capturedView

    /** How far from an edge a touch counts as an edge touch, in px. */
    val edgeSize: Int get() = helper.edgeSize

    fun b(pointerId: Int, view: View) = helper.captureChildView(view, pointerId)

    /** Settles the released view at the position; only while a release is reported. */
    fun q(left: Int, top: Int): Boolean = helper.settleCapturedViewAt(left, top)

    /** Animates [view] to the position. */
    fun slide(view: View, left: Int, top: Int): Boolean = helper.smoothSlideViewTo(view, left, top)
}
