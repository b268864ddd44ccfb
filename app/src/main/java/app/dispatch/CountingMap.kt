package app.dispatch

import com.facebook.cache.common.CacheKey

/** Cache entries in insertion order, oldest first. */
class CountingMap {
    private val entries = LinkedHashMap<CacheKey?, CacheEntry>()

    /**
     * Re-putting a key replaces its entry but keeps the old position, so it does not become
     * newest.
     */
    @Synchronized
    fun put(key: CacheKey?, entry: CacheEntry): CacheEntry? = entries.put(key, entry)

    @Synchronized
    fun remove(key: CacheKey?): CacheEntry? = entries.remove(key)

    @Synchronized
    fun removeOldest(): CacheEntry? {
        // An empty map gives null, which ends CountingCache's trim loop early.
        val key = entries.keys.firstOrNull() ?: return null
        return entries.remove(key)
    }

    @get:Synchronized
    val count: Int
        get() = entries.size
}
