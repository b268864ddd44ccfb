package state

/** The initialization state; [lastStatus] is the status of the last change, shared by all trackers. */
enum class InitState {
    UNINITIALIZED,
    INITIALIZING,
    INITIALIZED;

    companion object {
        @JvmField
        var lastStatus: InitStatus? = null
    }
}
