package app.measurement

import android.util.Log

/** The measurement log: one channel per priority. */
class MeasurementLog {
    /** Writes its parts, joined by ", ", at [priority]. */
    class Channel(private val priority: Int) {
        fun log(vararg parts: Any?) {
            Log.println(priority, "FA", parts.joinToString(", "))
        }
    }

    @JvmField
    val error = Channel(Log.ERROR)

    @JvmField
    val warn = Channel(Log.WARN)

    @Volatile
    @JvmField
    var ready = true

    companion object {
        /** A log argument that prints as the value's text; null stays null. */
        @JvmStatic
        fun safeArg(value: Any?): Any? = value?.toString()
    }
}
