package analytics

/** The requests of one connection of the messaging IPC client; refuses new ones once closed. */
class RequestQueue(val client: EventClient) {
    val pending = ArrayList<Request>()
    var closed = false

    @Synchronized
    fun offer(r: Request): Boolean {
        if (closed) return false
        pending.add(r)
        return true
    }
}
