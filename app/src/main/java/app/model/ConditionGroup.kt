package app.model

import app.bridge2.WebOperation
import org.json.JSONArray
import org.json.JSONObject

/**
 * An event name and the conditions on its parameters, joined by [operator] ("and"/"or"). In a
 * precondition the conditions are nested groups, one per event.
 */
class ConditionGroup(
    val eventName: String = "",
    val operator: String = "and",
    val conditions: List<Any?> = emptyList(),
) {

    fun toJson(): JSONObject = JSONObject()
        .put("eventName", eventName)
        .put("operator", operator)
        .put("conditions", JSONArray().apply {
            conditions.forEach { put(if (it is ConditionGroup) it.toJson() else (it as WebOperation).toJson()) }
        })
}
