package collection

/** A map of the screens waiting for replay, each with its scroll view (or none). */
class KeyedMap : androidx.collection.ArrayMap<Any, Any?>()
