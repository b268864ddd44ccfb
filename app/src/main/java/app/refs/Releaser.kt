package app.refs

/** Takes back a value that a [ResourceRef] no longer holds. */
interface Releaser {
    fun release(value: Any?)
}
