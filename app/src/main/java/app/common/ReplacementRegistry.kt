package app.common

/** Text to replace in logged messages, e.g. access tokens, by what replaces it. */
object ReplacementRegistry {
    @JvmField
    val replacements: MutableMap<String, String> = HashMap()
}
