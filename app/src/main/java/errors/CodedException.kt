package errors

/** An error carrying a numeric code for the caller to report. */
class CodedException(message: String, val code: Int) : Exception(message)
