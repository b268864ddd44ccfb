package appsflyer

/** A task of the attribution SDK's queue. */
fun interface AFi1aSDK {
    fun execute()
}
