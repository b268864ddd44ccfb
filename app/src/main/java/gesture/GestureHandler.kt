package gesture

import android.view.View

/** One gesture recognizer attached to a view, with the settings that the handler config sets. */
open class GestureHandler {
    var view: View? = null
    var isEnabled = true
    var shouldCancelWhenOutside = false
    var needsPointerData = false
    var manualActivation = false
    var mouseButton = 0
    var state = STATE_UNDETERMINED

    /** left, top, right, bottom, width, height; NaN where unset. */
    val hitSlop = FloatArray(6) { Float.NaN }

    fun setHitSlop(left: Float, top: Float, right: Float, bottom: Float, width: Float, height: Float) {
        hitSlop[0] = left
        hitSlop[1] = top
        hitSlop[2] = right
        hitSlop[3] = bottom
        hitSlop[4] = width
        hitSlop[5] = height
    }

    /** Back to the defaults, before a new config is applied. */
    open fun reset() {
        view = null
        isEnabled = true
        shouldCancelWhenOutside = false
        needsPointerData = false
        manualActivation = false
        mouseButton = 0
        hitSlop.fill(Float.NaN)
        state = STATE_UNDETERMINED
    }

    /** Ends a gesture in progress; one that has not begun or has ended is left as it is. */
    fun cancel() {
        if (state == STATE_BEGAN || state == STATE_ACTIVE) state = STATE_CANCELLED
    }

    companion object {
        const val STATE_UNDETERMINED = 0
        const val STATE_BEGAN = 2
        const val STATE_CANCELLED = 3
        const val STATE_ACTIVE = 4
    }
}

/** Kind 0: cancels the handler's gesture, on the UI thread, when it is enabled or disabled. */
class StateChangeRunnable(private val kind: Int, private val handler: GestureHandler) : Runnable {
    override fun run() {
        if (kind == 0) handler.cancel()
    }
}
