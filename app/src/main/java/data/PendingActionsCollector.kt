package data

/** Collects the actions an update defers, in order, for its steps. */
class PendingActionsCollector(
    @JvmField val steps: List<*>,
    private val pendingActions: ArrayList<suspend () -> Unit>,
    @JvmField val owner: Any?,
) {
    fun add(action: suspend () -> Unit) {
        pendingActions.add(action)
    }
}
