package app.dispatch

import app.refs.ResourceRef
import com.facebook.cache.common.CacheKey

/**
 * One cached value: [clientCount] counts the refs handed out and not yet released, and an orphan
 * entry has been removed from the cache while clients still held it.
 */
class CacheEntry(@JvmField val key: CacheKey?, @JvmField val valueRef: ResourceRef) {
    @JvmField
    var clientCount = 0

    @JvmField
    var isOrphan = false
}
