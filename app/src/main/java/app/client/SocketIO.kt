package app.client

import app.engine.EngineIO
import app.thread.Threads
import java.util.logging.Logger

/** Something that can be stopped, such as a listener subscription. */
fun interface Handle {
    fun destroy()
}

class Backoff(val maxAttempts: Int) {
    var attempts = 0
}

/** A socket.io manager: one engine connection and its reconnection state. */
class SocketIO(@JvmField val engine: EngineIO, reconnectionAttempts: Int) {
    var skipReconnect = false
    val backoff = Backoff(reconnectionAttempts)
    private val listeners = HashMap<String, MutableList<(Any?) -> Unit>>()

    fun on(event: String, listener: (Any?) -> Unit) {
        listeners.getOrPut(event) { ArrayList() }.add(listener)
    }

    fun emitArgs(event: String, arg: Any?) {
        listeners[event]?.toList()?.forEach { it(arg) }
    }

    /** Opens the engine; [onFailure] runs when it does not open. */
    fun open(onFailure: Runnable) {
        if (engine.readyState == 4 || engine.transport == null) onFailure.run()
    }

    /** A failed reconnect: try again until the attempts are used up. */
    fun onReconnectFailed(retry: Runnable) {
        backoff.attempts++
        if (backoff.attempts >= backoff.maxAttempts) {
            skipReconnect = true
            emitArgs("reconnect_failed", null)
        } else {
            Threads.schedule(retry)
        }
    }

    companion object {
        @JvmStatic
        val logger: Logger = Logger.getLogger(SocketIO::class.java.name)
    }
}

/** The connect timeout of [manager]'s engine after [timeout] ms; [handle] stops the open. */
class TimeoutTask(
    @JvmField val manager: SocketIO,
    @JvmField val engine: EngineIO,
    @JvmField val handle: Handle,
    @JvmField val timeout: Long
)
