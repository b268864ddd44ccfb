package app.mime

import android.webkit.MimeTypeMap

/**
 * Types fixed here win over the platform table, whose entries differ between Android versions.
 */
object TypeMapping {
    val map: Map<String, String> = mapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "mp4" to "video/mp4",
        "json" to "application/json",
        "html" to "text/html",
    )

    val singleton: MimeTypeMap get() = MimeTypeMap.getSingleton()
}
