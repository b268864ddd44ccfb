package eventrecord

import org.json.JSONObject

/** One logged event as the in-app conditions read it back; timestamp in milliseconds. */
data class EventRecord(val timestamp: Long, val eventName: String, val params: JSONObject?)
