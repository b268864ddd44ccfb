package runtime

/**
 * Kind 1: takes [listener] off [tracker], so that the re-initialisation registers it again and
 * starts the session when the app is already in the foreground.
 */
class ListenerTask(private val tracker: ActivityTracker, private val listener: StateTracker, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> tracker.listeners.remove(listener)
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
