package app.tasks

/** A task's description, payload and flag value (ImageDownloader's merged role). */
interface TaskCallback {
    fun describe(): String?
    fun payload(): ByteArray?
    fun fetchValue(): Any?
}
