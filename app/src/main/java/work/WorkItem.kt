package work

import scheduling.EventScheduler
import transport.EventRecord

/** Kind 3 stores [record] with its backend's [decorated] form in [scheduler]. */
class WorkItem(private val scheduler: EventScheduler, private val record: EventRecord, private val decorated: Any, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 3) scheduler.stored.add(Pair(record, decorated))
    }
}
