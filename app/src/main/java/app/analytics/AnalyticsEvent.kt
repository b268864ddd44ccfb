package app.analytics

/** One analytics event as it is handed on in a Bundle: its type and when it happened. */
data class AnalyticsEvent(val type: Int, val timestamp: Long)
