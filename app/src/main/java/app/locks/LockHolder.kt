package app.locks

import java.util.concurrent.locks.Lock

/** A held lock; [release] unlocks it. */
class LockHolder(private val lock: Lock) {
    fun release() {
        lock.unlock()
    }
}
