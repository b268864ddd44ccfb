package app.match

import com.facebook.cache.common.CacheKey

/** Picks cache keys to look for. */
fun interface KeyMatcher {
    fun matches(key: CacheKey?): Boolean
}
