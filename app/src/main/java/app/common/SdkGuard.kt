package app.common

/** Switches the SDK's own background work off, e.g. crash report uploads. */
object SdkGuard {
    @Volatile
    @JvmField
    var disabled = false

    @JvmStatic
    fun isDisabled(): Boolean = disabled
}
