package app.errors

/** A socket failure; [code] tells where it happened. */
class SocketError(message: String, val code: Int) : Exception(message)
