package app.cache

/** Progress callbacks of a bundled library's worker (ImageDownloader's merged role). */
interface ThreadCallback {
    fun onStart()
    fun onReset()
    fun onLevel(level: Int)
    fun onRetry(retryCount: Int)
    fun onTimed(name: String?, time: Long)
}
