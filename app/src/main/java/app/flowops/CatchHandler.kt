package app.flowops

import app.flow.Collector

/** Handles an upstream failure, and may emit more values to the collector. */
interface CatchHandler {
    suspend fun handle(collector: Collector, failure: Throwable)
}
