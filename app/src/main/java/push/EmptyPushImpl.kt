package push

/** The push module before the SDK has created its push client: it takes no messages. */
class EmptyPushImpl : PushMessageHandler {
    override fun isSilentPush(remoteMessageData: String?): Boolean = false

    override fun fetchConfigAsync() {}

    override fun handleRemoteMessage(remoteMessageData: Any?): Boolean = false
}
