package transport

/** An event for a transport backend, named by [backendName]. */
class EventRecord(@JvmField val backendName: String, @JvmField val payload: Any?)

/** What a backend adds to an event before it is stored, such as its endpoint. */
class EventContext(@JvmField val values: Map<String, String>)
