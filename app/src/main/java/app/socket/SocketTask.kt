package app.socket

import app.cymenia.SocketClient

/** Kind 0 connects a CymeNia socket client. */
class SocketTask(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) (target as SocketClient.Client).connect()
    }
}
