package app.cymenia

import config.ConfigHolder
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.engineio.parser.Packet
import io.socket.engineio.client.Socket as EngineSocket
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

/**
 * The CymeNia socket session: a socket.io connection to [socketHost] (the API key goes in the
 * query) whose events are handled on one worker thread, through SocketEventListener.
 */
class SocketClient(val apiKey: String, val socketHost: String) {
    inner class Client(val socket: Socket) {
        val connected: Boolean get() = socket.connected()

        fun emit(event: String, data: Any?) {
            if (data == null) socket.emit(event) else socket.emit(event, data)
        }

        fun emit(event: String, data: Any?, ack: Ack) {
            if (data == null) socket.emit(event, ack) else socket.emit(event, data, ack)
        }

        /** Connects; when already connected, a page that asked for init gets it now. */
        fun connect() {
            if (socket.connected()) {
                if (initPending) enqueue(SocketEventTask(arrayOf(), this@SocketClient, 8))
                return
            }
            socket.connect()
        }

        fun disconnect() {
            socket.disconnect()
        }
    }

    private val executor = Executors.newSingleThreadExecutor()

    val lock = ReentrantLock()
    val condition = lock.newCondition()

    @Volatile
    var isConnecting = false
    var connecting: Boolean
        get() = isConnecting
        @JvmName("setConnectingState")
        set(v) { isConnecting = v }

    @Volatile
    var replied = false
    @Volatile
    var pendingConversion: JSONObject? = null
    @Volatile
    var initPending = false

    @Volatile
    var socketListener: ConfigHolder? = null
    var listener: ConfigHolder?
        get() = socketListener
        set(v) { socketListener = v }

    val client: Client

    init {
        val options = IO.Options()
        options.query = "apiKey=$apiKey"
        val socket = IO.socket(socketHost, options)
        client = Client(socket)
        // Event numbers as SocketEventListener reads them.
        val socketEvents = mapOf(
            Socket.EVENT_DISCONNECT to 3, "campaign" to 4, Socket.EVENT_CONNECT to 5, "message" to 7,
            Socket.EVENT_CONNECT_ERROR to 11,
        )
        val managerEvents = mapOf(
            "reconnect_attempt" to 0, "reconnect_error" to 1, "reconnect_failed" to 2, "error" to 6,
            "transport" to 10, "reconnect" to 13,
        )
        socketEvents.forEach { (event, type) ->
            val listener = SocketEventListener(this, type)
            socket.on(event) { args -> listener.call(arrayOf(*args)) }
        }
        managerEvents.forEach { (event, type) ->
            val listener = SocketEventListener(this, type)
            socket.io().on(event) { args -> listener.call(arrayOf(*args)) }
        }
        // Ping and pong are the engine.io connection's, which the manager makes anew on each open
        // and keeps in a field it does not expose: "ping" when the server pings, "packetCreate"
        // with the pong it answers.
        val ping = SocketEventListener(this, 8)
        val pong = SocketEventListener(this, 9)
        socket.io().on(Manager.EVENT_OPEN) {
            val engine = Manager::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(socket.io()) as EngineSocket
            engine.on(EngineSocket.EVENT_PING) { ping.call(arrayOf()) }
            engine.on(EngineSocket.EVENT_PACKET_CREATE) { args ->
                if ((args[0] as Packet<*>).type == Packet.PONG) pong.call(arrayOf())
            }
        }
    }

    val connected: Boolean get() = client.connected

    fun dispatch(task: Runnable) = enqueue(task)

    fun enqueue(task: Runnable) {
        if (!executor.isShutdown) executor.execute(task)
    }

    fun emit(event: String, data: Any?, ack: Ack?) {
        if (ack == null) client.emit(event, data) else client.emit(event, data, ack)
    }

    fun send(event: String, data: JSONObject, ack: Ack) = emit(event, data, ack)

    /** Ends the session: disconnects and stops the worker. */
    fun close() {
        client.disconnect()
        executor.shutdown()
    }
}
