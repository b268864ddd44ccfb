package app.configerrors

/** A remote config failure, e.g. metadata that does not parse. */
class RemoteConfigError(message: String, cause: Throwable?) : Exception(message, cause)
