/*
 * Maps a path's lowercased extension to a MIME type, trying the local table, then the singleton's
 * lookup, then two extra entries.
 */
package app.mime

import java.util.Locale

object MimeTypeLookup {
    @JvmField
    val extraMimeTypes = mapOf(
        "mkv" to "video/x-matroska",
        "glb" to "model/gltf-binary",
    )

    @JvmStatic
    fun getMimeType(path: String): String? {
        val suffix = path.lastIndexOf('.')
        // No dot or a trailing dot yields no extension and a null result; "clip.MKV" gives "MKV",
        // which is lowercased to "mkv".
        val key = if (suffix < 0 || suffix == path.length - 1) null else path.substring(suffix + 1)
        return key?.lowercase(Locale.US)?.let { extension ->
            TypeMapping.map[extension] ?: TypeMapping.singleton.getMimeTypeFromExtension(extension) ?: extraMimeTypes[extension]
        }
    }
}
