/*
 * Wraps a platform wake lock set to non-reference-counted and keeps its own count under syncLock.
 * The lock is released only when that count falls to zero, or when releaseFully resets the count.
 */
package app.power

import android.content.Context
import android.os.PowerManager

/** A counted wake lock: each acquire needs a release, and [releaseFully] drops every hold at once. */
class WakeLockHolder(context: Context, levelAndFlags: Int, @JvmField val tag: String) {
    @JvmField
    val syncLock = Any()
    private val lock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(levelAndFlags, tag).apply { setReferenceCounted(false) }
    var refCount = 0

    fun acquire(timeoutMillis: Long) {
        synchronized(syncLock) {
            // After two acquires, one release only lowers the count from 2 to 1, so the lock stays
            // held.
            refCount++
            lock.acquire(timeoutMillis)
        }
    }

    fun isHeld(): Boolean = lock.isHeld

    fun release() {
        synchronized(syncLock) {
            if (refCount > 0) refCount--
            if (refCount == 0 && lock.isHeld) lock.release()
        }
    }

    fun releaseFully() {
        synchronized(syncLock) {
            refCount = 0
            if (lock.isHeld) lock.release()
        }
    }
}
