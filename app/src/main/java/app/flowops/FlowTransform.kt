package app.flowops

import app.flow.Collector

/** Turns each value into any number of emissions to the collector. */
interface FlowTransform {
    suspend fun invoke(collector: Collector, value: Any?)
}
