package app.model.event

import org.json.JSONObject

/** One row of the logged-event table. */
class LoggedEvent(val eventName: String, val params: JSONObject?, val timestamp: Long)
