package app.callbacks

import app.reports.CrashReport

/** Kind 1: once the crash reports were sent, their files are deleted; after a failure they stay. */
class ReportCallback(private val kind: Int, private val reports: List<CrashReport>) {
    fun onCompleted(sent: Boolean) {
        when (kind) {
            1 -> if (sent) reports.forEach { it.file.delete() }
        }
    }
}
