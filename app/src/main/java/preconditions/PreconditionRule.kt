/*
 * Describes a time window and two condition groups, and writes them to JSON. The exception type
 * carries a numeric code, which is 0 when it wraps a JSON error.
 */
package preconditions

import app.model.ConditionGroup
import app.model.rule.WindowUnit
import org.json.JSONException
import org.json.JSONObject

/** Events logged within [timeRange] back from now that allow ([excludes]) or block ([includes]) a campaign. */
class PreconditionRule(val timeRange: Window, val excludes: ConditionGroup, val includes: ConditionGroup) {
    val window get() = timeRange

    data class Window(val unit: WindowUnit, val value: Int)

    /**
     * The unit is written as its enum constant name in lower case, next to the value and both
     * groups' own JSON.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("timeRange", JSONObject().put("unit", timeRange.unit.name.lowercase()).put("value", timeRange.value))
        .put("excludes", excludes.toJson())
        .put("includes", includes.toJson())
}

class PreconditionException : Exception {
    val code: Int

    constructor(msg: String, code: Int) : super(msg) {
        this.code = code
    }

    /**
     * A JSON failure has no code of its own, so it gets 0.
     */
    constructor(cause: JSONException) : super(cause) {
        this.code = 0
    }
}
