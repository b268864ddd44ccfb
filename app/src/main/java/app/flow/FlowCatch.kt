package app.flow

/** Catching for flows: only failures of the upstream flow are caught, never those of the collector. */
object FlowCatch {
    private class DownstreamFailure(val failure: Throwable) : RuntimeException(failure)

    /** Collects [source] into [collector]; returns the upstream failure, or null when it completed. */
    @JvmStatic
    suspend fun catchImpl(source: FlowSource, collector: Collector): Throwable? {
        return try {
            source.collect(object : Collector {
                override suspend fun emit(value: Any?) {
                    try {
                        collector.emit(value)
                    } catch (e: Throwable) {
                        throw DownstreamFailure(e)
                    }
                }
            })
            null
        } catch (e: DownstreamFailure) {
            throw e.failure
        } catch (e: Throwable) {
            e
        }
    }
}
