package app.http

import java.io.IOException

/** Kind 0: a 200 with no body; 1: no response, with an unknown failure name; 2: any other status. */
class ResponseHandler(
    private val request: HttpRequest,
    private val response: net.jalvovia.HttpResponse,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> request.response(null, response)
            1 -> request.error(IOException(response.body))
            2 -> request.error(HttpException(response.statusCode, response.body ?: ""))
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}
