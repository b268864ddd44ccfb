package reflection

/** A failure inside the reflection support, not caused by the caller. */
class ReflectionInternalError(message: String) : Error(message)
