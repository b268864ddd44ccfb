package widgets

/** Tells a double tap (two taps within 300 ms) from a single one. */
class TapTracker {
    var lastTapTime: Long = 0
    var doubleTap: Boolean = false

    fun onTap() {
        val now = System.currentTimeMillis()
        doubleTap = now - lastTapTime < 300
        lastTapTime = now
    }
}
