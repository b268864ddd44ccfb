package app.drag

/** A view drag helper's state: 0 idle, 1 dragging, 2 settling. */
class DragHelper {
    var state = 0
        private set

    fun setDragState(dragState: Int) {
        state = dragState
    }
}
