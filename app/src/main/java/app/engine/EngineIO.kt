package app.engine

import app.cache.DispatchTask
import app.parser.Packet
import app.thread.Threads
import java.util.Timer
import java.util.TimerTask
import java.util.logging.Logger

/** Named events and their listeners. */
open class Emitter {
    private val listeners = HashMap<String, MutableList<(Array<out Any?>) -> Unit>>()

    fun on(event: String, listener: (Array<out Any?>) -> Unit) {
        listeners.getOrPut(event) { ArrayList() }.add(listener)
    }

    fun emit(event: String, vararg args: Any?) {
        listeners[event]?.toList()?.forEach { it(args) }
    }
}

/** A way of carrying packets to the server (polling or a web socket). */
open class Transport : Emitter() {
    /** 0 opening, 1 open, 2 closing, 3 closed. */
    var readyState = 0
    var writable = false
    val sent = ArrayList<Packet>()

    open fun send(packets: Array<Packet>) {
        writable = false
        sent.addAll(packets)
        writable = true
        emit("drain")
    }
}

/** An engine.io connection: its state, transport and the ping that keeps it alive. */
class EngineIO : Emitter() {
    /** 0 opening, 1 open, 2 closing, 3 paused, 4 closed. */
    var readyState = 0
    var pingTimeout = 20000L
    var upgrading = false
    var transport: Transport? = null
    val writeBuffer = ArrayList<Packet>()
    private var pingTimer: Timer? = null

    fun onClose(reason: String, error: Exception?) {
        pingTimer?.cancel()
        readyState = 4
        emit("close", reason, error)
    }

    fun close() {
        if (readyState != 4) onClose("forced close", null)
    }

    fun sendPacket(packet: Packet) {
        writeBuffer.add(packet)
        flushBuffer()
    }

    /** Sends what is buffered, unless an upgrade is under way or the transport cannot write. */
    fun flushBuffer() {
        val t = transport ?: return
        if (readyState == 4 || upgrading || !t.writable || writeBuffer.isEmpty()) return
        val packets = writeBuffer.toTypedArray()
        writeBuffer.clear()
        t.send(packets)
    }

    companion object {
        @JvmStatic
        val logger: Logger = Logger.getLogger(EngineIO::class.java.name)

        /** Closes the connection unless a pong comes within [delay] ms (DispatchTask kind 13). */
        @JvmStatic
        fun resetPingTimeout(engine: EngineIO, delay: Long) {
            engine.pingTimer?.cancel()
            engine.pingTimer = Timer("pingTimeout", true).apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        Threads.execute(DispatchTask(PingTask(engine, 13), 13))
                    }
                }, delay)
            }
        }

        @JvmStatic
        fun setTransport(engine: EngineIO, transport: Transport?) {
            engine.transport = transport
        }
    }
}

/** Kind 2 writes a ping packet, kind 4 closes the engine; as a payload it carries [engine]. */
class PingTask(@JvmField val engine: EngineIO, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> engine.sendPacket(Packet(null, "ping"))
            4 -> engine.close()
        }
    }
}

class TransportHolder(@JvmField val target: Any)

/** A probe of a new transport during an upgrade; one-element arrays shared with its listeners. */
class TransportState(
    @JvmField val engine: EngineIO,
    @JvmField val transport: Array<Transport?>,
    @JvmField val failed: BooleanArray,
    @JvmField val cleanup: Array<Runnable>
)

/** Kind 2 sends [packets] on [transport]. */
class UpgradeTask(private val kind: Int, private val transport: Transport?, private val packets: Array<Packet>) : Runnable {
    override fun run() {
        if (kind == 2) transport?.send(packets)
    }
}
