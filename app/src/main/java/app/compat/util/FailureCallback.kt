package app.compat.util

import logging.Logger3

/** Kind 0: the user-details fetch failed. */
class FailureCallback(private val kind: Int) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        when (kind) {
            0 -> Logger3.error(error, "fetch user details failed")
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
