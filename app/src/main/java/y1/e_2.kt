package y1

import org.json.JSONObject

/** One app event. */
class e_2(@JvmField val json: JSONObject)
