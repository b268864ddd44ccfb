package app.flow

/** A cold flow: each collect runs it again into the given collector. */
interface FlowSource {
    suspend fun collect(collector: Collector)
}
