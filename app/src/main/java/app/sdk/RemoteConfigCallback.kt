package app.sdk

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import logging.SdkLogger as Logging

/** Resumes the waiting configuration with `true` for kind 0 (fetched) and `false` otherwise (failed). */
class RemoteConfigCallback(
    private val continuation: Continuation<Boolean>,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (kind) {
            0 -> {
                Logging.logger.debug("remote config fetched")
                continuation.resume(true)
            }
            else -> {
                // Any kind other than 0 gets the fetch error, which is null when the fetch ended
                // without a config.
                Logging.logger.error(result as? Throwable, "fetch remote config failed")
                continuation.resume(false)
            }
        }
    }
}
