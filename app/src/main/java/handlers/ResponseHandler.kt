/*
 * Passes a recommendation response to the callback. Any non-null JSON body, even an empty object,
 * counts as a success, and a null body becomes an Unknown error.
 */
package handlers

import bridge.BridgeError
import callbacks.AsyncResultCallback
import org.json.JSONObject

/** Kind 1: a recommendation response goes to the callback; no body is an error. */
class ResponseHandler(private val callback: AsyncResultCallback, private val kind: Int) : (JSONObject?, Map<String?, String?>?) -> Unit {
    override fun invoke(json: JSONObject?, headers: Map<String?, String?>?) {
        // A kind other than 1 throws when the handler is invoked, not when it is built.
        when (kind) {
            1 -> if (json != null) {
                callback.onSuccess(json)
            } else {
                callback.onError(BridgeError.Unknown, "empty recommendation response", null)
            }
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
