/*
 * Turns the start and end texts into minutes since midnight. BlackoutWindow then compares these
 * with the hour and minute of a given time.
 */
package app.recovery

import core.BlackoutSchemaException
import java.util.Calendar
import org.json.JSONObject

/**
 * Reads a push's daily blackout window, `{"start": "HH:mm", "end": "HH:mm"}` in device time. A
 * window whose end is before its start runs over midnight.
 */
object BlackoutWindowParser {
    class BlackoutWindow(private val startMinute: Int, private val endMinute: Int) {
        fun isInBlackout(timeMillis: Long): Boolean {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timeMillis
            val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
            // The start is inclusive and the end exclusive. For 22:00 to 06:00 the bounds are 1320
            // and 360, so 23:30 (1410) and 05:00 (300) fall inside, but 06:00 does not. An equal
            // start and end gives an empty window.
            return if (startMinute <= endMinute) {
                minute in startMinute until endMinute
            } else {
                minute >= startMinute || minute < endMinute
            }
        }
    }

    @JvmStatic
    fun parse(json: JSONObject): BlackoutWindow = BlackoutWindow(minuteOfDay(json, "start"), minuteOfDay(json, "end"))

    private fun minuteOfDay(json: JSONObject, key: String): Int {
        val parts = json.optString(key).split(":")
        val hour = parts.getOrNull(0)?.toIntOrNull()
        val minute = parts.getOrNull(1)?.toIntOrNull()
        // Accepts only exactly two numeric parts within range. A missing key, "7", "24:00" or
        // "12:60" all throw BlackoutSchemaException.
        if (parts.size != 2 || hour == null || minute == null || hour !in 0..23 || minute !in 0..59) {
            throw BlackoutSchemaException("blackout $key must be HH:mm")
        }
        return hour * 60 + minute
    }
}
