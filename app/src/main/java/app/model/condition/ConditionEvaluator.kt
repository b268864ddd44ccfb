/*
 * Tests one WebOperation condition against an event's JSON parameters. Only kind 17 evaluates
 * anything; any other kind returns false. The operator is looked up by name through
 * CampaignTypes.opName of the condition's op code.
 */
package app.model.condition

import app.bridge2.WebOperation
import org.json.JSONObject
import types.CampaignTypes

/** Kind 17: matches one parameter condition against an event's parameters. */
class ConditionEvaluator(val kind: Int) {

    fun matches(condition: Any?, params: JSONObject?): Boolean = when (kind) {
        17 -> Companion.matches(condition, params)
        else -> false
    }

    companion object {
        /** Numbers compare as numbers, everything else as strings; a missing parameter never matches. */
        fun matches(condition: Any?, params: JSONObject?): Boolean {
            val op = condition as? WebOperation ?: return false
            if (params == null || !params.has(op.param)) return false
            val actual = params.opt(op.param)
            val expected = op.value
            // Numeric comparison is used only when both sides are Numbers: actual 5 and expected
            // 5.0 compare equal as doubles, while the string "5" against 5 falls back to text.
            val cmp: Int? = if (actual is Number && expected is Number) {
                actual.toDouble().compareTo(expected.toDouble())
            } else null
            val a = actual.toString()
            val e = expected.toString()
            // Ordering operators need two numbers and are false otherwise. The contains,
            // startsWith and endsWith tests always use the text forms, so 10 contains 1 is true.
            // An unknown operator name matches nothing.
            return when (CampaignTypes.opName(op.opCode)) {
                "eq" -> if (cmp != null) cmp == 0 else a == e
                "neq" -> if (cmp != null) cmp != 0 else a != e
                "gt" -> cmp != null && cmp > 0
                "gte" -> cmp != null && cmp >= 0
                "lt" -> cmp != null && cmp < 0
                "lte" -> cmp != null && cmp <= 0
                "contains" -> a.contains(e)
                "startsWith" -> a.startsWith(e)
                "endsWith" -> a.endsWith(e)
                else -> false
            }
        }
    }
}
