package app.dispatch

import com.facebook.react.uimanager.b0_2
import crash.CrashReporter
import java.util.concurrent.Callable

/** Kind 9 sets the custom keys held by the [argument] holder on the [target] crash reporter. */
class TaskCallable(private val kind: Int, private val target: Any, private val argument: Any?) : Callable<Any?> {
    override fun call(): Any? {
        when (kind) {
            9 -> {
                val keys = ((argument as b0_2).b as KeyValueStore).entries ?: HashMap()
                (target as CrashReporter).setCustomKeys(keys)
            }
        }
        return null
    }
}
