/*
 * Hands the parsed JSON body and the raw response to the request's response callback.
 */
package app.http

import org.json.JSONObject

/** Kind 0: a 200 with a JSON body. */
class JsonResponseHandler(
    private val request: HttpRequest,
    private val json: JSONObject,
    private val response: net.jalvovia.HttpResponse,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        request.response(json, response)
    }
}
