package push

/** The SDK's push module: takes push payloads handed over by the app or a hybrid SDK. */
interface PushMessageHandler {
    /** Whether [remoteMessageData] (JSON) is a push of this SDK. */
    fun isSilentPush(remoteMessageData: String?): Boolean

    /** Fetches the remote config again (after a token change). */
    fun fetchConfigAsync()

    /** Handles a push of this SDK; false when the data is not one. */
    fun handleRemoteMessage(remoteMessageData: Any?): Boolean

    fun handlePushMessage(message: String) {
        handleRemoteMessage(message)
    }

    fun isMinevelPush(message: String): Boolean = isSilentPush(message)

    fun onTokenRefreshed() = fetchConfigAsync()
}
