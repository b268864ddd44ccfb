package android.support.v4.media.session

import android.content.Context
import app.http.HttpRequest
import app.http.ResultDispatcher
import org.json.JSONObject

object a_2 {
    /** The application context handed to the React Native Firebase modules. */
    @JvmField
    var a: Context? = null

    /** A campaign's whenCond object as the condition group that triggers it. */
    @JvmStatic
    fun a(json: JSONObject): app.model.ConditionGroup = conditions.ConditionParser.parse(json)

    /**
     * POSTs [body] as JSON (a GET when it is null) on the dispatcher's worker thread; [flags] is
     * not read.
     */
    @JvmStatic
    fun b(
        queue: Any?,
        url: String,
        headers: Map<String, String>?,
        body: JSONObject?,
        onSuccess: (JSONObject?, Map<String?, String?>?) -> Unit,
        onError: (Throwable) -> Unit,
        flags: Int = 0
    ) {
        val dispatcher = queue as ResultDispatcher
        val request = HttpRequest(
            dispatcher, if (body != null) "POST" else "GET", url, headers, body,
            { json, response -> onSuccess(json, headersOf(response)) }, onError, null
        )
        dispatcher.queue.put(Runnable { request.execute() })
    }

    /** GETs [url] on the dispatcher's worker thread; [flags] is not read. */
    @JvmStatic
    fun c(
        queue: ResultDispatcher,
        url: String,
        onSuccess: (JSONObject?, Map<String?, String?>?) -> Unit,
        onError: (Throwable) -> Unit,
        flags: Int = 0
    ) = b(queue, url, null, null, onSuccess, onError, flags)

    /** Response headers with the values of a repeated header joined by commas. */
    private fun headersOf(response: net.jalvovia.HttpResponse): Map<String?, String?>? =
        (response.headers as Map<*, *>?)?.entries?.associate { (name, values) ->
            name as String? to if (values is List<*>) values.joinToString(",") else values?.toString()
        }
}
