package app.compare

import app.reports.CrashReport

/** Kind 4 orders crash reports newest first. */
class ItemComparator(private val kind: Int) : Comparator<CrashReport> {
    override fun compare(a: CrashReport, b: CrashReport): Int = when (kind) {
        4 -> b.timestamp.compareTo(a.timestamp)
        else -> 0
    }
}
