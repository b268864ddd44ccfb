package app.http

/** An HTTP status exception. */
class HttpException(val statusCode: Int, val status: String) :
        Exception("$statusCode $status") {
}
