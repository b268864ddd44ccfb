package analytics

import com.google.android.gms.tasks.TaskCompletionSource

/** A request queued on the messaging IPC client; its task completes with the reply. */
class Request(val what: Int) {
    val completion = TaskCompletionSource<Any?>()

    override fun toString() = "Request { what=$what }"
}
