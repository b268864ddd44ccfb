package androidx.fragment.app

import androidx.core.os.CancellationSignal

/**
 * A special-effect operation on fragment [c]: it leaves the view in state [a]; [e] holds the
 * signals of the effects still running, and [b] completes the operation once they are done.
 */
class W_2(@JvmField var a: Y, @JvmField val c: Fragment) {
    @JvmField
    val e: MutableSet<CancellationSignal> = HashSet()

    @JvmField
    val completionListeners: MutableList<Runnable> = ArrayList()

    @JvmField
    var isComplete = false

    fun b() {
        if (isComplete) return
        isComplete = true
        completionListeners.forEach { it.run() }
    }
}
