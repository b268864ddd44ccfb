package app.measurement

/** A trigger URI to register, with its source type and the time it was seen. */
class TriggerUriRecord(@JvmField val uri: String, @JvmField val source: Int, @JvmField val timestamp: Long)
