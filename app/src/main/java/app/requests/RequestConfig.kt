package app.requests

import app.tasks.ThreadPolicy

/** Request settings: when they expire, the thread policy, caching, and the retry backoff. */
class RequestConfig(
    val expiresAt: Long,
    val policy: ThreadPolicy,
    val cache: CacheOptions,
    val factor: Double,
    val backoff: Double,
    val maxAgeSeconds: Int,
)
