package app.lambdas

import app.flow.Collector

/** A block that emits to a collector, run before a flow starts. */
interface CollectorBlock {
    suspend fun invoke(collector: Collector)
}
