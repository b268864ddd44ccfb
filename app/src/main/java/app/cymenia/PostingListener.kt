/*
 * Hands the ack arguments and the wrapped callback to the socket's dispatch inside a
 * DispatchRunnable of kind 15.
 */
package app.cymenia

import io.socket.client.Ack as Callback
import app.dispatch3.DispatchRunnable

class PostingListener(private val socket: SocketClient?, private val callback: Callback?) : Callback {
    override fun call(vararg args: Any?) {
        socket!!.dispatch(DispatchRunnable(15, callback, args))
    }
}
