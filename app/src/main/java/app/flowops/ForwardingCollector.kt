package app.flowops

import app.flow.Collector
import app.flowinternal.AbortFlowError
import app.lambdas.FlowBlock

/**
 * Kind 0 hands each value to [transform] with the downstream collector. Kind 1 emits values while
 * [predicate] holds and aborts the collection at the first one it rejects.
 */
class ForwardingCollector private constructor(
    private val downstream: Collector,
    private val transform: FlowTransform?,
    private val predicate: FlowBlock?,
    private val kind: Int,
) : Collector {
    constructor(downstream: Collector, transform: FlowTransform, kind: Int) : this(downstream, transform, null, kind)

    constructor(predicate: FlowBlock, downstream: Collector) : this(downstream, null, predicate, 1)

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> transform!!.invoke(downstream, value)
            else -> {
                if (!predicate!!.invoke(value)) {
                    throw AbortFlowError(this)
                }
                downstream.emit(value)
            }
        }
    }
}
