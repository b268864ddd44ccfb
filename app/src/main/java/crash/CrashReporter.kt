/*
 * Keeps one crash reporter per app name in a map guarded by its own lock. getInstance creates the
 * reporter on first use. Custom keys pass through the reporter's AttributeStore.
 */
package crash

import common.AttributeStore
import platform.AppInstance
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The crash reporter of one app: its custom keys, set on its own [executor]. */
class CrashReporter private constructor(@JvmField val app: AppInstance) {
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    val customKeys = AttributeStore()

    fun setCustomKeys(keys: Map<String, String?>) {
        // Keys are applied in the map's iteration order, so once the store is full, which new keys
        // get dropped depends on that order.
        keys.forEach { (key, value) -> customKeys.setAttribute(key, value) }
    }

    companion object {
        private val instances = HashMap<String, CrashReporter>()

        @JvmStatic
        fun getInstance(app: AppInstance): CrashReporter = synchronized(instances) {
            instances.getOrPut(app.name) { CrashReporter(app) }
        }
    }
}
