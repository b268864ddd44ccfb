package app.dispatch

import app.refs.ResourceRef

/**
 * A memory cache that counts its clients: [exclusiveEntries] holds the entries no client uses,
 * which may be evicted. [maxExclusiveEntries] is read again by refreshParams.
 */
class CountingCache(private val maxExclusiveEntries: () -> Int) {
    @JvmField
    val exclusiveEntries = CountingMap()

    private var limit = maxExclusiveEntries()

    /** The value ref to close for an entry: only an orphan that no client holds any more. */
    @Synchronized
    fun closeableRefFor(entry: CacheEntry): ResourceRef? =
        if (entry.isOrphan && entry.clientCount == 0) entry.valueRef else null

    @Synchronized
    fun refreshParams() {
        limit = maxExclusiveEntries()
    }

    /** Evicts the oldest unused entries beyond the limit and closes their values. */
    fun trimToLimits() {
        val evicted = ArrayList<CacheEntry>()
        synchronized(this) {
            while (exclusiveEntries.count > limit) {
                val entry = exclusiveEntries.removeOldest() ?: break
                entry.isOrphan = true
                evicted.add(entry)
            }
        }
        evicted.forEach { ResourceRef.closeSafely(closeableRefFor(it)) }
    }
}
