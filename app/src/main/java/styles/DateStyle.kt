package styles

/** A date style, in java.text.DateFormat's order (FULL = 0 … SHORT = 3). */
enum class DateStyle { FULL, LONG, MEDIUM, SHORT }
