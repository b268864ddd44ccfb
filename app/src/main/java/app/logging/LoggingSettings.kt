package app.logging

/** The logging behaviors switched on; none is by default. */
object LoggingSettings {
    @JvmField
    val enabled: MutableSet<LoggingBehavior> = HashSet()

    @JvmStatic
    fun isEnabled(behavior: LoggingBehavior): Boolean = synchronized(enabled) { behavior in enabled }
}
