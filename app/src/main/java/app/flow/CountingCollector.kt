package app.flow

import app.lambdas.IndexedBlock
import kotlin.jvm.internal.Ref

/** Hands each value with its index, counted in [counter] from its start value, to [block], and emits what it returns. */
class CountingCollector(
    private val counter: Ref.IntRef,
    private val downstream: Collector,
    private val block: IndexedBlock,
) : Collector {
    override suspend fun emit(value: Any?) {
        val index = counter.element++
        downstream.emit(block.invoke(index, value))
    }
}
