package app.measurement

import java.util.LinkedList

/**
 * Registers trigger URIs one at a time through [register], on the thread that built it; failed
 * ones are queued again and retried after [retryDelaySeconds].
 */
class TriggerRegistrar(@JvmField val host: MeasurementHost, private val register: (TriggerUriRecord) -> Unit) {
    private val queue = LinkedList<TriggerUriRecord>()
    private val worker = Thread.currentThread()

    /** True while a registration is under way. */
    @JvmField
    var pending = false

    @JvmField
    var backgroundRestricted = false

    @JvmField
    var retryDelaySeconds = 1

    @JvmField
    var retryTask: DelayedTask? = null

    fun ensureWorker() {
        check(Thread.currentThread() === worker) { "Called on the wrong thread" }
    }

    fun pendingUris(): MutableList<TriggerUriRecord> = queue

    /** Registers the next queued URI, if any and none is under way. */
    fun processNext() {
        if (pending) return
        val next = queue.pollFirst() ?: return
        pending = true
        register(next)
    }
}
