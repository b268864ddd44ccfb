/*
 * Reads a time-window rule from JSON, matching the unit name to a WindowUnit regardless of case.
 */
package timerange

import app.model.rule.WindowUnit
import org.json.JSONObject
import preconditions.PreconditionException
import preconditions.PreconditionRule

object TimeRangeParser {
    /** `{"unit": "minute"|"hour", "value": n}`; throws JSONException when a key is missing. */
    @JvmStatic
    fun parse(json: JSONObject): PreconditionRule.Window {
        val unitName = json.getString("unit")
        // Case is ignored, so "Minute" matches as "minute" does; a name with no match throws
        // PreconditionException carrying 1.
        val unit = WindowUnit.values().firstOrNull { it.name.equals(unitName, ignoreCase = true) }
            ?: throw PreconditionException("Unsupported time unit: $unitName", 1)
        return PreconditionRule.Window(unit, json.getInt("value"))
    }
}
