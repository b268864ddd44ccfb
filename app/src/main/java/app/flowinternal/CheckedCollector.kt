package app.flowinternal

import app.flow.Collector
import kotlin.coroutines.CoroutineContext

/**
 * Forwards to [downstream] while its owner is in use; after releaseIntercepted any further emit
 * fails, so a block cannot emit once its collection is over.
 */
class CheckedCollector(private val downstream: Collector, private val context: CoroutineContext) : Collector {
    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow invariant is violated: emission after the collector was released in $context" }
        downstream.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
