package bridge

/** Error kinds reported to SDK callbacks; HTTP failures map to the member with the response status. */
enum class BridgeError(@JvmField val code: Int) {
    Unknown(-1),
    ModuleNotInitialized(-2),
    InvalidParameters(-3),
    BadRequest(400),
    Unauthorized(401),
    Forbidden(403),
    NotFound(404),
    TooManyRequests(429),
    InternalServerError(500),
    ServiceUnavailable(503);

    val errno: Int get() = code
}
