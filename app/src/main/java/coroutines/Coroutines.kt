/*
 * Shared dispatchers and scope builders for the SDK's coroutines. Every scope carries a
 * SupervisorJob, so one failing child does not cancel its siblings.
 */
package coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Scopes and dispatchers for the SDK's coroutines. */
object Coroutines {
    /**
     * background and worker are both Dispatchers.IO and share its thread pool.
     */
    @JvmField val background: CoroutineDispatcher = Dispatchers.IO
    @JvmField val worker: CoroutineDispatcher = Dispatchers.IO
    @JvmField val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    val dispatcher: CoroutineDispatcher get() = Dispatchers.Main

    /**
     * Each call builds a new scope, so cancelling it leaves scopes from other calls running.
     */
    @JvmStatic
    fun scope(d: CoroutineDispatcher): CoroutineScope = CoroutineScope(d + SupervisorJob())

    @JvmStatic
    fun scopeOf(d: CoroutineDispatcher): CoroutineScope = scope(d)

    /** [block] is a suspend lambda, or a compiled one taking (scope, continuation). */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun launch(scope: CoroutineScope, block: Any): Job = scope.launch(block = block as suspend CoroutineScope.() -> Unit)

    /**
     * Same as launch; it casts block the same way.
     */
    @JvmStatic
    fun launchJob(scope: CoroutineScope, block: Any): Job = launch(scope, block)
}
