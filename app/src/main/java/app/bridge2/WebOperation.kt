/*
 * Parses one operation object with op, param and value keys, mapping the op name to a numeric
 * code, and writes it back in the same shape with toJson.
 */
package app.bridge2

import logging.SdkLogger
import org.json.JSONObject
import types.CampaignTypes

class WebOperation(json: JSONObject) {

    val opCode: Int
    val param: String
    val value: Any?

    init {
        // Resolve the operator code from its name; 0 when no operator matches
        var op = 0
        val opString = json.optString("op", "")
        for (t in CampaignTypes.typesOf(9)){
            if (CampaignTypes.opName(t) == opString){
                op = t
                break
            }
        }

        if (op == 0) SdkLogger.debug("Unsupported operator (null)")

        opCode = op
        param = json.optString("param", "")
        value = json.opt("value")
    }

    fun toJson() : JSONObject {
        val json = JSONObject()
        // Code 0 puts a null op, and JSONObject.put with null removes the key, so an unmatched
        // operator is left out of the output.
        json.put("op", if (opCode != 0) CampaignTypes.opName(opCode) else null)
        json.put("param", param)
        json.put("value", value)
        return json
    }
}
