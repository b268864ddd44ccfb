package app.logging

/** What the SDK's debug log may include. */
enum class LoggingBehavior {
    INCLUDE_ACCESS_TOKENS,
}
