package app.time

/** Gives the current time in milliseconds. */
interface Clock {
    fun now(): Long
}
