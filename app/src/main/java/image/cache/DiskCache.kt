package image.cache

import android.content.Context
import app.cache.CacheHelper
import app.compat.util.SdkUtils
import java.io.File

/**
 * Downloaded files in the app's cache directory, named by the SHA-256 of their url. [helper] keeps
 * them in least-recently-used order and deletes the oldest past its size.
 */
class DiskCache {
    var helper: CacheHelper? = null
    val lruCache get() = helper

    /** Set when the LRU failed; the next lookup reloads it from the directory. */
    var rebuildRequired = true

    fun cacheDir(context: Context): File = File(context.cacheDir, "minevel_assets").apply { mkdirs() }

    fun getCacheFile(context: Context, url: String): File =
        File(cacheDir(context), SdkUtils.digest("SHA-256", url.toByteArray()) ?: url.hashCode().toString())

    fun findCachedFile(context: Context, name: String): File? {
        val lru = helper ?: return null
        if (rebuildRequired) {
            rebuildRequired = false
            lru.evictAll()
            cacheDir(context).listFiles()?.sortedBy { it.lastModified() }
                ?.filter { !it.name.endsWith(".tmp") }
                ?.forEach { lru.put(it.name, it) }
        }
        val file = lru.get(name) as File? ?: return null
        return if (file.exists()) file else null.also { lru.remove(name) }
    }

    fun putCacheFile(context: Context, file: File) {
        helper?.put(file.name, file)
    }
}
