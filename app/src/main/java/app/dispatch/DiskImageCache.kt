package app.dispatch

import com.facebook.cache.common.CacheKey
import com.facebook.imagepipeline.image.EncodedImage
import java.io.File

/**
 * Encoded images on disk under [directory], one file per key. [store] holds the images waiting to
 * be written, so reads can be answered before the write is done.
 */
class DiskImageCache(private val directory: File) {
    /** Images staged for writing, by key. */
    class StagingArea {
        private val images = HashMap<CacheKey, EncodedImage>()

        @Synchronized
        fun put(key: CacheKey, image: EncodedImage) {
            images[key] = image
        }

        @Synchronized
        fun get(key: CacheKey): EncodedImage? = images[key]

        /** Removes the entry only while it still holds this same image. */
        @Synchronized
        fun remove(key: CacheKey, image: EncodedImage): Boolean {
            if (images[key] !== image) return false
            images.remove(key)
            return true
        }
    }

    @JvmField
    val store = StagingArea()

    fun fileFor(key: CacheKey): File = File(directory, Integer.toHexString(key.uriString.hashCode()) + ".cnt")

    /** Writes the image's bytes to the key's file; a null or closed image writes nothing. */
    fun writeToDisk(key: CacheKey, image: EncodedImage?) {
        val input = image?.inputStream ?: return
        directory.mkdirs()
        input.use { stream -> fileFor(key).outputStream().use { stream.copyTo(it) } }
    }
}
