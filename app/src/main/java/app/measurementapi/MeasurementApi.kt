package app.measurementapi

import app.listeners.EventListenerAdapter
import java.util.concurrent.CopyOnWriteArrayList

/** The measurement API; [listeners] are the registered event listeners, each once. */
class MeasurementApi {
    @JvmField
    val listeners = CopyOnWriteArrayList<EventListenerAdapter>()

    fun registerListener(listener: EventListenerAdapter) {
        listeners.addIfAbsent(listener)
    }
}
