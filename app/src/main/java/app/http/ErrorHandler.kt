package app.http

/** A request that failed: kind 0 (a 200 body naming an exception), 1 (no response), 6 (a body that is not JSON). */
class ErrorHandler(private val request: HttpRequest, private val error: Throwable, private val kind: Int) : () -> Unit {
    constructor(kind: Int, request: HttpRequest, error: Throwable) : this(request, error, kind)

    override fun invoke() {
        request.error(error)
    }
}
