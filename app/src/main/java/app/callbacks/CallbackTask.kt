package app.callbacks

import app.cache.DispatchTask
import app.client.SocketIO
import app.holders.SocketHolder

/** Kind 10: the reconnect that [task] (a DispatchTask kind 12) started has failed. */
class CallbackTask(private val task: DispatchTask, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 10) ((task.payload as SocketHolder).target as SocketIO).onReconnectFailed(task)
    }
}
