package app.remoteconfig

/** Why a remote-config response was rejected; each is handed to the retry path. */
object NoDataError : Exception("no data for remote config")

object DecodeError : Exception("remote config cannot be decoded")

object EndpointsDecodeError : Exception("remote config has no endpoints")

object DbackDecodeError : Exception("remote config has no dback endpoint")

object FetchErrors {
    @JvmField
    val INVALID_URL: Throwable = IllegalArgumentException("invalid remote config url")
}
