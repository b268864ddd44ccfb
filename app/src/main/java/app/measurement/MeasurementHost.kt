/*
 * Groups the measurement host's parts: a flag checker, a channelled log, the app identity and a
 * store of URI timestamps with a saved Bundle. The companion checks throw IllegalStateException
 * when the log's or the store's ready field is false; both start true, so callers fail only once
 * something clears them.
 */
package app.measurement

import android.os.Bundle
import android.util.SparseArray

/** The measurement host: its flags, log, app identity and store. */
class MeasurementHost(private val appId: String?) {
    class Config {
        /**
         * Only Boolean-valued flags may be passed: the value is cast to Boolean, so a flag such as
         * maxTriggerDelay, whose value is 60, throws ClassCastException.
         */
        fun isEnabled(appId: String?, flag: Flags.Flag): Boolean = flag.get(appId) as Boolean
    }

    class Identity(private val appId: String?) {
        fun appId(): String? = appId
    }

    /** A stored Bundle value. */
    class BundlePref {
        @Volatile
        private var value: Bundle? = null

        fun set(bundle: Bundle) {
            value = bundle
        }

        fun get(): Bundle? = value
    }

    /** The URI timestamps by source type, and their saved form. */
    class Store {
        private val timestamps = SparseArray<Any?>()

        @JvmField
        val uriSourcesPref = BundlePref()

        @Volatile
        @JvmField
        var ready = true

        /**
         * Returns the live SparseArray rather than a copy, so changes callers make are seen by
         * every later caller.
         */
        fun uriTimestamps(): SparseArray<Any?> = timestamps
    }

    @JvmField
    val config = Config()

    @JvmField
    val log = MeasurementLog()

    @JvmField
    val store = Store()

    private val identity = Identity(appId)

    fun identity(): Identity = identity

    companion object {
        @JvmStatic
        fun ensureLogReady(log: MeasurementLog) {
            check(log.ready) { "Component not initialized" }
        }

        @JvmStatic
        fun ensureStoreReady(store: Store) {
            check(store.ready) { "Component not initialized" }
        }
    }
}
