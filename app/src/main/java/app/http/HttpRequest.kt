/*
 * Builds a net.jalvovia.HttpRequest from the method, URL, optional JSON body, headers and timeout,
 * and sends it on the calling thread. It then wraps the outcome in a handler and passes it to the
 * dispatcher, which invokes it at once and logs anything it throws. A status of -1 or a non-blank
 * 200 body is first matched against known exception names, and other 200 bodies are parsed as
 * JSON. Each handler gets an integer code: 0 for status 200, 1 for -1, 2 for other statuses and 6
 * when JSON parsing fails.
 */
package app.http

import app.http.ErrorHandler
import android.util.Log
import java.io.IOException
import java.net.MalformedURLException
import java.security.cert.CertPathValidatorException
import org.json.JSONException
import org.json.JSONObject

class HttpRequest(
        val dispatcher: ResultDispatcher,
        val method: String,
        val url: String,
        val headers: Map<String, String>?,
        val body: JSONObject?,
        val response: (JSONObject?, net.jalvovia.HttpResponse) -> Unit,
        val error: (Throwable) -> Unit,
        val timeoutSeconds: Int?
) {
    
    /** Sends the request. */
    
    fun execute() {
        
        // Configure request.
        val request = if (body != null) {
            // A body is sent with a JSON content type.
            net.jalvovia.HttpRequest(body, url, method).apply {
                addHeader("Content-Type", "application/json")
            }
        } else {
            net.jalvovia.HttpRequest(null, url, method)
        }
        if (timeoutSeconds != null) {
            // Seconds are scaled by 1000, so 30 becomes 30000; values above about 2.1 million
            // overflow Int.
            request.readTimeout = timeoutSeconds * 1000
        }
        if (headers != null) {
            for (key in headers.keys) {
                request.addHeader(key, headers[key])
            }
        }
        
        // Send request.
        val response = request.execute()
        val statusCode = response.statusCode
        val responseBody = response.body
        // A status of -1 carries the failure's simple class name in the body, and unknown names
        // fall back to the raw response.
        if (statusCode == -1) {
            val name = responseBody
            val exception = exceptionForName(name)
            if (exception != null) {
                dispatcher.dispatch(ErrorHandler(this, exception, 1))
            } else {
                Log.e(ResultDispatcher.TAG, "Unknown error: $responseBody")
                dispatcher.dispatch(ResponseHandler(this, response, 1))
            }
        } else if (statusCode == 200) {
            if ((responseBody != null) && !responseBody.isBlank()) {
                val name = responseBody
                // A 200 body that exactly equals a known name, such as IOException, is reported as
                // that error rather than parsed.
                val exception = exceptionForName(name)
                if (exception != null) {
                    dispatcher.dispatch(ErrorHandler(this, exception, 0))
                } else {
                    try {
                        val json = JSONObject(responseBody)
                        dispatcher.dispatch(JsonResponseHandler(this, json, response, 0))
                    } catch (e: JSONException) {
                        Log.e(ResultDispatcher.TAG, "Invalid JSON response: $responseBody")
                        dispatcher.dispatch(ErrorHandler(6, this, e))
                    }
                }
            } else {
                // A null or blank 200 body yields the raw response with code 0.
                dispatcher.dispatch(ResponseHandler(this, response, 0))
            }
        } else {
            Log.e(ResultDispatcher.TAG,
                    "Unexpected HTTP status: $statusCode $responseBody")
            // Any status other than 200 and -1, such as 204 or 404, is passed on as a raw response
            // with code 2.
            dispatcher.dispatch(ResponseHandler(this, response, 2))
        }
    }
    
    /**
     * Matching is exact and case-sensitive, each match builds a new exception without a message,
     * and null or unknown names give null.
     */
    companion object {
        
        /** Finds an exception from its name. */
        fun exceptionForName(name: String?) = when (name) {
            "CertPathValidatorException" -> CertPathValidatorException()
            "IOException" -> IOException()
            "MalformedURLException" -> MalformedURLException()
            "OutOfMemoryError" -> OutOfMemoryError()
            else -> null
        }
    }
}
