package app.dispatch

import app.common.Matcher
import app.match.KeyMatcher
import app.refs.ResourceRef
import com.facebook.cache.common.CacheKey

/** A memory cache of refs by key. */
interface CacheStore {
    fun put(key: CacheKey?, ref: ResourceRef?): ResourceRef?

    fun get(key: CacheKey?): ResourceRef?

    fun contains(matcher: KeyMatcher?): Boolean

    /** Removes the entries whose keys match and returns how many went. */
    fun removeMatching(matcher: Matcher?): Int
}
