package app.format

/** Message text helpers. */
object Messages {
    /** [prefix] followed by [value], e.g. join(5, "Unknown visibility ") gives "Unknown visibility 5". */
    @JvmStatic
    fun join(value: Any?, prefix: String): String = prefix + value
}
