package app.pool

import app.refs.Releaser

/** A pool handing out values of at least a given size in bytes; values come back through release. */
interface SizedPool : Releaser {
    fun get(size: Int): Any?
}
