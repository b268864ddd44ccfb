package app.appevents

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

/** Which app and access token a batch of app events belongs to. */
data class AccessTokenAppId(val accessToken: String?, val applicationId: String)

/** One logged app event. */
class AppEvent(val name: String, val parameters: Map<String, Any?>)

/** The events of one app and token waiting to be sent. */
class SessionEvents {
    val events = ArrayList<AppEvent>()

    fun addEvent(event: AppEvent) {
        events.add(event)
    }
}

enum class FlushBehavior { AUTO, EXPLICIT_ONLY }

enum class FlushReason { EXPLICIT, TIMER, EVENT_THRESHOLD }

object FlushSettings {
    @Volatile
    private var behavior = FlushBehavior.AUTO

    @JvmStatic
    fun getFlushBehavior(): FlushBehavior = behavior

    @JvmStatic
    fun setFlushBehavior(flushBehavior: FlushBehavior) {
        behavior = flushBehavior
    }
}

/** App events by app and token, until they are flushed to the store. */
object AppEventQueue {
    class Store {
        private val sessions = HashMap<AccessTokenAppId, SessionEvents>()

        /** The events of [key], made on first use. */
        fun getSessionEvents(key: AccessTokenAppId): SessionEvents? = sessions.getOrPut(key) { SessionEvents() }

        fun eventCount(): Int = sessions.values.sumOf { it.events.size }

        fun drain(): Map<AccessTokenAppId, SessionEvents> = HashMap(sessions).also { sessions.clear() }
    }

    @JvmField
    val store = Store()

    @JvmStatic
    var scheduledFuture: ScheduledFuture<*>? = null

    @JvmField
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @JvmField
    val flushRunnable = Runnable {
        scheduledFuture = null
        flush(FlushReason.TIMER)
    }

    /** Moves every queued event to the store. */
    @JvmStatic
    fun flush(reason: FlushReason) {
        val drained = synchronized(store) { store.drain() }
        for ((key, events) in drained) AppEventStore.persistEvents(key, events)
    }
}

/** Events flushed but not yet sent, by app and token. */
object AppEventStore {
    val persisted = HashMap<AccessTokenAppId, SessionEvents>()

    @JvmStatic
    @Synchronized
    fun persistEvents(key: AccessTokenAppId, events: SessionEvents) {
        persisted.getOrPut(key) { SessionEvents() }.events.addAll(events.events)
    }
}
