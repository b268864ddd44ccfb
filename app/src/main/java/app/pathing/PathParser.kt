package app.pathing

import app.io.FilePath
import app.io.TextBuffer

/** Parses path text into a [FilePath]. */
object PathParser {
    /**
     * Splits on "/" and "\", drops empty and "." segments, and lets ".." remove the segment before
     * it (a leading ".." of a relative path stays). A "#" starts a fragment, which is cut off
     * unless [allowFragment].
     */
    @JvmStatic
    fun parse(buffer: TextBuffer, allowFragment: Boolean): FilePath {
        var text = buffer.readText()
        if (!allowFragment) {
            val hash = text.indexOf('#')
            if (hash >= 0) text = text.substring(0, hash)
        }
        val absolute = text.startsWith("/") || text.startsWith("\\")
        val segments = ArrayList<String>()
        for (part in text.split('/', '\\')) {
            when {
                part.isEmpty() || part == "." -> {}
                part == ".." && segments.isNotEmpty() && segments.last() != ".." -> segments.removeAt(segments.size - 1)
                part == ".." && absolute -> {}
                else -> segments.add(part)
            }
        }
        return FilePath(absolute, segments)
    }
}
