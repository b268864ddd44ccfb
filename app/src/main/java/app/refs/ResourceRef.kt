package app.refs

import app.leaks.LeakHandler

/**
 * Holds a value until closed; closing hands it to the releaser once. A ref that is collected
 * while still open is reported to the leak handler.
 */
class ResourceRef(private var value: Any?, private val releaser: Releaser?, private val leakHandler: LeakHandler?) {
    private var closed = false

    @Synchronized
    fun get(): Any? = value

    fun close() {
        val released = synchronized(this) {
            if (closed) return
            closed = true
            value.also { value = null }
        }
        releaser?.release(released)
    }

    protected fun finalize() {
        if (!synchronized(this) { closed }) {
            leakHandler?.reportLeak(this)
            close()
        }
    }

    companion object {
        @JvmStatic
        fun create(value: Any?, releaser: Releaser?, leakHandler: LeakHandler?): ResourceRef =
            ResourceRef(value, releaser, leakHandler)

        @JvmStatic
        fun closeSafely(ref: ResourceRef?) {
            ref?.close()
        }
    }
}
