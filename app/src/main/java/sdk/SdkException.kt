package sdk

/** A failure of the social login SDK. */
open class SdkException(message: String?) : RuntimeException(message)
