package state

/** Why the initialization state changed. */
enum class InitStatus {
    STARTED,
    SUCCEEDED,
    FAILED,
}
