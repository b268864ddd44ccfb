package app.callbacks

/** Session and status notifications (ImageDownloader's merged role). */
interface ResponseCallback {
    fun onToken(token: String?)
    fun onSession(sessionId: String?)
    fun onStatus(status: Int)
    fun onKeyed(value: Any?, key: String)
}
