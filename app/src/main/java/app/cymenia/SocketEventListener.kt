/*
 * Turns each emitter callback into a task on the client's queue, chosen by the eventType fixed at
 * construction. Types 6 to 9 queue a SocketLogTask, for example type 9 with log type 0. The other
 * types queue a SocketEventTask with a remapped code, such as 0 to 3 and 12 to 0, and any unlisted
 * type maps to code 5. Only type 3 does work inline first.
 */
package app.cymenia

import emitter.EmitterListener

class SocketEventListener(val client: SocketClient, val eventType: Int): EmitterListener {
    override fun call(args: Array<Any?>) {
        when (eventType) {
            0 -> client.enqueue(SocketEventTask(args, client, 3))
            1 -> client.enqueue(SocketEventTask(args, client, 4))
            2 -> {
                client.enqueue(SocketEventTask(args, client, 6))
            }
            3 -> {
                // Wake up everything waiting on the client before handling the event
                client.lock.lock()
                // signalAll needs the lock held, and the finally block releases the lock even if
                // signalling throws.
                try {
                    client.condition.signalAll()
                } finally {
                    client.lock.unlock()
                }
                client.enqueue(SocketEventTask(args, client, 1))
            }
            4 -> client.enqueue(SocketEventTask(args, client, 7))
            5 -> client.enqueue(SocketEventTask(args, client, 8))
            9 -> client.enqueue(SocketLogTask(args, 0))
            10 -> client.enqueue(SocketEventTask(args, client, 2))
            12 -> client.enqueue(SocketEventTask(args, client, 0))
            6 -> client.enqueue(SocketLogTask(args, 2))
            7 -> client.enqueue(SocketLogTask(args, 1))
            8 -> client.enqueue(SocketLogTask(args, 3))
            11 -> client.enqueue(SocketEventTask(args, client, 9))
            else -> client.enqueue(SocketEventTask(args, client, 5))
        }
    }
}
