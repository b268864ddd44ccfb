package app.leaks

import app.refs.ResourceRef

/** Told of a ref that was dropped without being closed. */
interface LeakHandler {
    fun reportLeak(ref: ResourceRef)
}
