package app.runtime

import app.delivery.Priority

/** A delivery request of [backendName] at a priority. */
data class DeliveryRequest(val backendName: String, val priority: Priority)

/** Where heartbeats of one backend are delivered. */
class DeliveryContext(val backendName: String) {
    fun schedule(priority: Priority): Any = DeliveryRequest(backendName, priority)
}

/** Delivers scheduled requests, in order. */
class DeliveryRuntime {
    class Dispatcher {
        val queue = ArrayList<Pair<Any, Int>>()

        @Synchronized
        fun enqueue(request: Any, attempt: Int) {
            queue.add(Pair(request, attempt))
        }
    }

    @JvmField
    val dispatcher = Dispatcher()

    companion object {
        private val instance = DeliveryRuntime()

        @JvmStatic
        fun getInstance(): DeliveryRuntime = instance
    }
}
