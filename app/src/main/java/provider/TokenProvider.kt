package provider

/** A push service's token source and message reader, registered in [pushservice.PushRegistry]. */
interface TokenProvider {
    fun getToken(data: Map<String, Any?>?): String?

    fun extractRemoteData(remote: Any?): Map<*, *>?

    fun fetchToken(data: Map<String, Any?>?): String? = getToken(data)

    fun extractData(remote: Any?): Map<*, *>? = extractRemoteData(remote)
}
