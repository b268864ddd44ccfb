package data

/** Updates data, handing the actions to run afterwards to the collector. */
interface DataUpdater {
    suspend fun update(collector: PendingActionsCollector)
}
