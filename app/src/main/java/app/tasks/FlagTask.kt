package app.tasks

import app.tracking.AdvertisingIdLoader
import app.tracking.EventBatcher

/**
 * Kind 3: reloads the batcher's advertising id on the batcher's own thread (the lookup must not
 * run on the main thread), then flushes when [flag] is set.
 */
class FlagTask(@JvmField val flag: Boolean, @JvmField val target: Any, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> {
                val batcher = target as EventBatcher
                batcher.scheduler.execute {
                    AdvertisingIdLoader(batcher).load()
                    if (flag) batcher.flushAsync()
                }
            }
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
