package loader

/** Told when the emoji metadata finished loading, or why it failed. */
interface LoadCallback {
    fun onLoaded(metadata: Any?)

    fun onFailed(throwable: Throwable)
}
