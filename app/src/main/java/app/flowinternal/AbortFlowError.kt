package app.flowinternal

import java.util.concurrent.CancellationException

/** Ends a collection early; [owner] is the collector that asked for it. */
class AbortFlowError(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
