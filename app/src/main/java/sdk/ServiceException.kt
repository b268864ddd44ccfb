package sdk

/** A failure the login service answered with: its [requestError]. */
class ServiceException(@JvmField val requestError: RequestError, message: String?) : SdkException(message) {
    /** The error of a service request. */
    class RequestError(@JvmField val errorType: String?, private val message: String?, @JvmField val errorCode: Int) {
        fun errorMessage(): String? = message
    }
}
