package app.inapp

/**
 * Runs posted layout work for a BadgeContainer: type 0 rebuilds the message drawables for the
 * container width, recomputes the edges and snaps; any other type only snaps.
 */
class DeferredTask(private val caller: BadgeContainer, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                (caller.draggableView as ExpandableBadge).setupMessageDrawable(caller.viewWidth)
                caller.updateEdges()
                caller.snapToEdge(true)
            }

            else -> {
                caller.snapToEdge(true)
            }
        }
    }
}
