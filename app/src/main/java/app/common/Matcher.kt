package app.common

import com.facebook.cache.common.CacheKey

/** Picks cache keys, e.g. the entries to remove. */
fun interface Matcher {
    fun matches(key: CacheKey?): Boolean
}
