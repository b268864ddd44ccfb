package scheduling

import java.util.logging.Logger
import persistence.WorkQueue
import transport.EventRecord

/** Schedules transport events: looks up their backend, then stores them through [guard]. */
class EventScheduler(@JvmField val backendRegistry: Map<String, Any>, @JvmField val guard: WorkQueue) {
    /** Events stored with what their backend made of them. */
    val stored = ArrayList<Pair<EventRecord, Any>>()

    companion object {
        @JvmStatic
        val logger: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
