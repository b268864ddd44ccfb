package styles

/** A time style, in java.text.DateFormat's order (FULL = 0 … SHORT = 3). */
enum class FormatStyle { FULL, LONG, MEDIUM, SHORT }
