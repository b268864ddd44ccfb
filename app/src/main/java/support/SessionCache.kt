package support

import android.content.Context
import java.util.Collections

/** Records kept in memory for the current SDK session; they belong to one Minevel id. */
object SessionCache {
    @JvmField
    val entries: MutableList<Any?> = Collections.synchronizedList(ArrayList())

    /** Starts the cache over for the id now stored for [context]'s app. */
    fun reload(context: Context) {
        synchronized(entries) {
            entries.clear()
        }
    }
}
