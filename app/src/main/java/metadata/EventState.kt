package metadata

import java.util.concurrent.atomic.AtomicMarkableReference
import reports.EventSink

/** A session's user id (marked once changed) and where its metadata is written. */
class EventState(@JvmField val sink: EventSink) {
    @JvmField
    val userIdReference = AtomicMarkableReference<String?>(null, false)
}
