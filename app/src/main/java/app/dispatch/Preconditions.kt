package app.dispatch

import logging.Logger3

object Preconditions {
    @JvmStatic
    fun throwNullPointer(): Nothing = throw NullPointerException()

    @JvmStatic
    fun reportContextLost() {
        Logger3.warn("context is no longer available")
    }
}
