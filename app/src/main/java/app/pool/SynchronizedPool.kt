/*
 * Wraps the simple pool so acquire and release each hold one shared lock, letting several threads
 * use it.
 */
package app.pool

import androidx.core.util.Pools

class SynchronizedPool(maxPoolSize: Int) : Pools.SimplePool<Any>(maxPoolSize) {

    val lock = Any()

    override fun release(instance: Any): Boolean {
        synchronized(lock) { return super.release(instance) }
    }

    override fun acquire(): Any? {
        synchronized(lock) { return super.acquire() }
    }
}
