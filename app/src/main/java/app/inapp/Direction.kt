package app.inapp

/** The screen side a badge sits on and its message points from. */
enum class Direction { LEFT, RIGHT }
