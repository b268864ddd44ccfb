package app.reports

import app.callbacks.ReportCallback
import java.io.File
import org.json.JSONArray

/**
 * Where crash reports are kept, and how they are sent: [uploader] posts a named batch to the
 * reporting backend and tells whether it went through. With no uploader nothing is sent.
 */
object ReportStore {
    @Volatile
    @JvmField
    var directory: File? = null

    @Volatile
    @JvmField
    var uploader: ((String, JSONArray) -> Boolean)? = null

    /** The reports directory, made if missing; null when none is set. */
    @JvmStatic
    fun getReportsDirectory(): File? = directory?.also { it.mkdirs() }

    @JvmStatic
    fun send(type: String, reports: JSONArray, callback: ReportCallback) {
        val sent = uploader?.invoke(type, reports) ?: false
        callback.onCompleted(sent)
    }
}
