package app.tasks

import app.client.SocketIO

/** Kind 26 reopens [first] (a SocketIO), running [second] when that fails. */
class CompositeTask(@JvmField val first: Any?, @JvmField val second: Any?, private val kind: Int, private val flag: Boolean) : Runnable {
    override fun run() {
        if (kind == 26) (first as SocketIO).open(second as Runnable)
    }
}
