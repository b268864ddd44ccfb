package X2

import logging.SdkLogger
import java.util.Collections
import java.util.WeakHashMap

/**
 * Crash guard: an object (or class) whose code threw is recorded and reported as disabled from
 * then on, so the SDK stops calling into it.
 */
object a_2 {
    private val disabled: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Whether [o] is disabled after an earlier crash. */
    @JvmStatic
    fun b(o: Any?): Boolean = o != null && disabled.contains(o)

    /** Records [o] as crashing. */
    @JvmStatic
    fun a(t: Throwable, o: Any?) {
        if (o != null) disabled.add(o)
        SdkLogger.error(t, "disabled after crash: %s", o)
    }

    @JvmStatic fun isObjectCrashing(o: Any?): Boolean = b(o)
    @JvmStatic fun handleThrowable(t: Throwable, o: Any?) = a(t, o)
}
