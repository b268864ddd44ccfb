package runtime

/** Kind 1: registers [listener] with [tracker] again. */
class ListenerTask(private val tracker: ActivityTracker, private val listener: StateTracker, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> tracker.addListener(listener)
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
