/*
 * A function-typed error callback whose constructor kind picks the handling; only kind 0 is
 * handled.
 */
package app.compat.util

import logging.SdkLogger

/** Kind 0: the user-details fetch failed. */
class FailureCallback(private val kind: Int) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Unknown kinds fail only when invoked, not when constructed.
        when (kind) {
            0 -> SdkLogger.error(error, "fetch user details failed")
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
