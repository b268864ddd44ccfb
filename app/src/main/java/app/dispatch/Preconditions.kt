/*
 * Throws a bare NullPointerException, or logs a warning once the context is lost.
 */
package app.dispatch

import logging.SdkLogger

object Preconditions {
    @JvmStatic
    fun throwNullPointer(): Nothing = throw NullPointerException()

    @JvmStatic
    fun reportContextLost() {
        SdkLogger.warn("context is no longer available")
    }
}
