package events

/** Tells whether a queued view event is the one asked for. */
interface EventMatchSpec {
    fun match(viewTag: Int, eventNameRhs: String): Boolean
}
