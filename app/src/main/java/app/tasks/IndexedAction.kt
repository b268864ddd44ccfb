package app.tasks

/** An action run for one index (an item, a surface). */
fun interface IndexedAction {
    fun perform(index: Int)
}
