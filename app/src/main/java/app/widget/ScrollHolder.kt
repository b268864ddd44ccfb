package app.widget

import android.view.View
import android.widget.ListView

/** Speed of an auto-scroll over time: ramps up from [startTime], down after [stopTime]. */
class AutoScroller {
    var startTime = 0L
    var stopTime = -1L
    var deltaTime = 0L
    var stopValue = 0f
    var rampUpDuration = 500
    var rampDownDuration = 500
    var deltaY = 0

    /** 0 to 1 while ramping up; after [stopTime], falls from where it stopped towards 1. */
    fun valueAt(now: Long): Float {
        if (now < startTime) return 0f
        if (stopTime < 0 || now < stopTime) {
            return 0.5f * ((now - startTime) / rampUpDuration.toFloat()).coerceIn(0f, 1f)
        }
        return (1f - stopValue) + stopValue * ((now - stopTime) / rampDownDuration.toFloat()).coerceIn(0f, 1f)
    }
}

/** Auto-scrolls [listView] while a drag holds [target] near its edge. */
class ScrollHolder(@JvmField val target: View, @JvmField val listView: ListView) {
    var animating = false
    var needsReset = false
    var needsCancel = false
    val scroller = AutoScroller()

    fun shouldAnimate(): Boolean = scroller.deltaY != 0 && listView.canScrollList(scroller.deltaY)
}
