package app.listeners

/** Releases a resource handed out earlier. */
interface ImageListener {
    fun release(resource: Any?)
}
