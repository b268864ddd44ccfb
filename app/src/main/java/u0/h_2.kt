package u0

import androidx.recyclerview.widget.DefaultItemAnimator

/** The list's item animator; views queued in [i] fade in and views in [h] fade out on the next run. */
open class h_2 : DefaultItemAnimator() {
    @JvmField
    val i = ArrayList<S_2>()

    @JvmField
    val h = ArrayList<S_2>()

    fun g(holder: S_2, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean = animateMove(holder, fromX, fromY, toX, toY)

    fun l(holder: S_2) = endAnimation(holder)

    override fun runPendingAnimations() {
        i.forEach { animateAdd(it) }
        h.forEach { animateRemove(it) }
        i.clear()
        h.clear()
        super.runPendingAnimations()
    }
}
