package app.flow

/** Collects [flows] one after the other into the same collector. */
class ChainedFlow(private val flows: List<FlowSource>) : FlowSource {
    override suspend fun collect(collector: Collector) {
        for (flow in flows) {
            flow.collect(collector)
        }
    }
}
