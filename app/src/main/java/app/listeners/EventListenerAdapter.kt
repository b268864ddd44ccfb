package app.listeners

/** Kind 0: the listener the measurement API holds for the [target] bridge. */
class EventListenerAdapter(@JvmField val target: Any, @JvmField val kind: Int)
