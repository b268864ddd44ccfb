package app.storagemanager

import java.util.concurrent.ConcurrentHashMap

/** Memoized lookups, named by [debugName] for messages. */
class NamedStorage(@JvmField val debugName: String) {
    private object NullValue

    /** A function computing each key's value once; later calls give the stored value. */
    fun memoize(compute: (Any?) -> Any?): (Any?) -> Any? {
        val cache = ConcurrentHashMap<Any, Any>()
        return { key ->
            val stored = cache.getOrPut(key ?: NullValue) { compute(key) ?: NullValue }
            if (stored === NullValue) null else stored
        }
    }

    override fun toString() = "NamedStorage@$debugName"
}
