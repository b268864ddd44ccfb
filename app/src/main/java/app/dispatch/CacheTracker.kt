package app.dispatch

import com.facebook.cache.common.CacheKey

/** Told of every put, hit and miss of a memory cache. */
interface CacheTracker {
    fun onCachePut(key: CacheKey?)

    fun onCacheHit(key: CacheKey?)

    fun onCacheMiss(key: CacheKey?)
}
