/*
 * Converts a success result to a JSONObject according to kind, then walks it recursively into
 * React Native maps and arrays to resolve the promise. Errors reject with the error's name as the
 * code.
 */
package callbacks

import adsapi.PostBannerAdsResponse
import adsapi.PostProductAdsResponse
import bridge.BridgeError
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settles a React Native promise with an SDK result as a JS object: kind 0 a recommendation,
 * 1 and 2 product ads, 3 banners. Errors reject with the error's name.
 */
class PromiseCallback(val kind: Int, val promise: Promise) : AsyncResultCallback() {
    override fun onSuccess(result: Any?) {
        // Every kind other than 0 and 3, including 1 and 2, is cast to PostProductAdsResponse, so
        // a result of another type throws ClassCastException.
        val json = when (kind) {
            0 -> result as JSONObject?
            3 -> (result as PostBannerAdsResponse?)?.toJson()
            else -> (result as PostProductAdsResponse?)?.toJson()
        }
        // A null result or a null toJson resolves the promise with null; it is not rejected.
        promise.resolve(json?.let { toMap(it) })
    }

    override fun onError(error: BridgeError, description: String?, throwable: Throwable?) {
        // Without a description the message falls back to the code, so NotFound rejects with
        // "NotFound" as both code and message.
        promise.reject(error.name, description ?: error.name, throwable)
    }

    companion object {
        fun toMap(json: JSONObject): WritableMap {
            val map = Arguments.createMap()
            for (key in json.keys()) {
                // Boolean is tested before Number, and Int before Number. An Int 3 is put as an
                // int, while a Long or 2.5 is put as a double, so longs beyond 2^53 lose
                // precision.
                when (val v = json.opt(key)) {
                    is JSONObject -> map.putMap(key, toMap(v))
                    is JSONArray -> map.putArray(key, toArray(v))
                    is Boolean -> map.putBoolean(key, v)
                    is Int -> map.putInt(key, v)
                    is Number -> map.putDouble(key, v.toDouble())
                    // A JSON null arrives as JSONObject.NULL, which is not Kotlin null, so it
                    // needs its own branch to become a JS null.
                    JSONObject.NULL, null -> map.putNull(key)
                    else -> map.putString(key, v.toString())
                }
            }
            return map
        }

        fun toArray(json: JSONArray): WritableArray {
            val array = Arguments.createArray()
            for (i in 0 until json.length()) {
                // Elements are visited by index in the same branch order as toMap.
                when (val v = json.opt(i)) {
                    is JSONObject -> array.pushMap(toMap(v))
                    is JSONArray -> array.pushArray(toArray(v))
                    is Boolean -> array.pushBoolean(v)
                    is Int -> array.pushInt(v)
                    is Number -> array.pushDouble(v.toDouble())
                    JSONObject.NULL, null -> array.pushNull()
                    else -> array.pushString(v.toString())
                }
            }
            return array
        }
    }
}
