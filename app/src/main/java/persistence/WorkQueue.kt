package persistence

import work.WorkItem

/** Runs work against the event store, guarded so that a failure does not escape. */
interface WorkQueue {
    fun runGuarded(item: WorkItem)
}
