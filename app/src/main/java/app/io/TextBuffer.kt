package app.io

/** Text written piece by piece. */
class TextBuffer {
    private val text = StringBuilder()

    fun writeText(s: String): TextBuffer {
        text.append(s)
        return this
    }

    fun readText(): String = text.toString()
}
