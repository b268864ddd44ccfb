package conditions

import app.bridge2.WebOperation
import app.model.ConditionGroup
import org.json.JSONObject

object ConditionParser {
    /**
     * `{"eventName", "operator", "conditions": [...]}`; an entry with an "op" is a parameter
     * condition, any other entry a nested event group. Absent keys give an empty group.
     */
    @JvmStatic
    fun parse(json: JSONObject): ConditionGroup {
        val list = ArrayList<Any?>()
        json.optJSONArray("conditions")?.let { array ->
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { list.add(if (it.has("op")) WebOperation(it) else parse(it)) }
            }
        }
        return ConditionGroup(json.optString("eventName", ""), json.optString("operator", "and"), list)
    }
}
