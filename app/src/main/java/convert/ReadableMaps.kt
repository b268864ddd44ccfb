/*
 * Converts a React Native ReadableMap or ReadableArray into org.json values by switching on each
 * entry's type. toJSONObject and toJSONArray call each other to handle nesting at any depth.
 */
package convert

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The JS object as JSON; a number JSON can't hold (NaN, infinity) throws JSONException. */
@Throws(JSONException::class)
fun ReadableMap.toJSONObject(): JSONObject {
    val json = JSONObject()
    val iterator = keySetIterator()
    while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        when (getType(key)) {
            ReadableType.Null -> json.put(key, JSONObject.NULL)
            ReadableType.Boolean -> json.put(key, getBoolean(key))
            // Every number comes out as a double, so a JS 3 is stored as 3.0.
            ReadableType.Number -> json.put(key, getDouble(key))
            ReadableType.String -> json.put(key, getString(key))
            // If a nested map comes back null, put receives null, and JSONObject.put then removes
            // the key instead of storing it.
            ReadableType.Map -> json.put(key, getMap(key)?.toJSONObject())
            ReadableType.Array -> json.put(key, getArray(key)?.toJSONArray())
        }
    }
    return json
}

@Throws(JSONException::class)
private fun ReadableArray.toJSONArray(): JSONArray {
    val json = JSONArray()
    for (index in 0 until size()) {
        when (getType(index)) {
            // A JS null becomes JSONObject.NULL, so the entry keeps its index and is written out
            // as null.
            ReadableType.Null -> json.put(JSONObject.NULL)
            ReadableType.Boolean -> json.put(getBoolean(index))
            ReadableType.Number -> json.put(getDouble(index))
            ReadableType.String -> json.put(getString(index))
            ReadableType.Map -> json.put(getMap(index)?.toJSONObject())
            ReadableType.Array -> json.put(getArray(index)?.toJSONArray())
        }
    }
    return json
}
