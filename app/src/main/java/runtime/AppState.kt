package runtime

/** Whether the app has a started activity. */
enum class AppState { FOREGROUND, BACKGROUND }
