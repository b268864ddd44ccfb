package errors

class CodedException(message: String, val code: Int) : Exception(message)
