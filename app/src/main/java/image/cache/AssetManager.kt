package image.cache

import android.content.Context
import image.loader.ImageDownloader
import java.io.File

/** In-app and push assets: downloaded once into the disk cache and read from there. */
object AssetManager {
    @JvmField
    var downloader: ImageDownloader = ImageDownloader.instance ?: ImageDownloader(0).also { ImageDownloader.instance = it }

    @JvmField
    var diskCache: DiskCache? = null

    /** The cached file for [url], downloaded first when missing; null for no url or a failed download. */
    @JvmStatic
    fun download(ctx: Context, url: String?): File? =
        if (url.isNullOrEmpty()) null else downloader.downloadFile(ctx, url)

    @JvmStatic
    fun preload(ctx: Context, url: String) {
        download(ctx, url)
    }
}
