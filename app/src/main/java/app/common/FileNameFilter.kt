/*
 * Filters directory listings by kind; only kind 3 accepts anything, and every other kind rejects
 * every name.
 */
package app.common

import java.io.File
import java.io.FilenameFilter

/** Kind 3 accepts crash report files, named like "crash_log_1700000000.json". */
class FileNameFilter(private val kind: Int) : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean = when (kind) {
        3 -> CRASH_LOG.matches(name)
        else -> false
    }

    private companion object {
        /**
         * The anchors reject any extra text around the name.
         */
        val CRASH_LOG = Regex("^crash_log_[0-9]+\\.json$")
    }
}
