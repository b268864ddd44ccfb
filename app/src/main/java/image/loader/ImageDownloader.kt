/*
 * Downloads an image by URL into a shared disk cache, decodes it into a Bitmap, and can pad the
 * result to a target aspect ratio. The main path runs from loadBitmap, through the downloader held
 * by AssetManager, into downloadBitmap. That calls downloadFile, which returns a cached file or
 * streams the URL into a temp file and renames it into the cache. The file is then decoded, and
 * resizeToRatio and padBitmap run when a ratio is given. The same class serves many callback
 * interfaces: sixteen event callbacks route to notifyUnsupported, while others return fixed
 * configs or flag values by kind, swap the session, rewrite a user agent or reunpack native
 * library sources. Shared state lives in AssetManager.diskCache, EventDatabase.instance and
 * Session.current, and each member method that touches it locks on this instance.
 */
package image.loader

import ads.tracking.EventListener
import ads.tracking.SponsoredAdsClient
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Log
import bridge.BaseBridge
import app.cache.CacheHelper
import app.cache.ResultsHolder
import app.cache.ThreadCallback
import app.callbacks.ResponseCallback
import tasks.InstanceProvider as SdkHolder
import X2.a_2 as CrashGuard
import eventdb.EventDatabase
import app.compat.util.SdkUtils as IoUtils
import app.listeners.ImageListener
import logging.SdkLogger as LogManager
import app.requests.CacheOptions
import app.requests.RequestConfig
import app.requests.RequestHandler
import app.sdk.SdkManager as SdkCore
import app.session.Session
import app.state.ActivityStateHolder
import app.tasks.TaskCallback
import app.tasks.ThreadPolicy
import com.facebook.soloader.UnpackingSoSource
import com.facebook.soloader.SoLoaderDSONotFoundError
import com.facebook.soloader.SoLoaderULError
import com.facebook.soloader.SoSource
import app.flags.FlagDefaults
import error.report.ErrorUtils
import image.cache.AssetManager
import image.cache.DiskCache
import image.source.ImageSource
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import org.json.JSONObject

/**
 * kind is fixed at construction and is read only by fetchValue, where it selects which flag is
 * returned.
 */
class ImageDownloader(
    @JvmField val kind: Int
) : ThreadCallback, TaskCallback, ResponseCallback, ImageListener, RequestHandler, ImageSource {

    companion object {

        @JvmField
        var instance: ImageDownloader? = null

        @JvmStatic
        fun notifyUnsupported() {
            // SdkCore.holder is read before SdkHolder.fail() is called, so the holder's accessor
            // runs first.
            val holder = SdkCore.holder
            SdkHolder.fail()
        }

        @JvmStatic
        fun isDpadKey(keyCode: Int): Boolean {
            // The four codes are Android's KeyEvent DPAD_UP (19), DPAD_DOWN (20), DPAD_LEFT (21)
            // and DPAD_RIGHT (22), and any other code gives false.
            return keyCode == 21 || keyCode == 22 || keyCode == 19 || keyCode == 20
        }

        @JvmStatic
        fun buildRequestConfig(state: ActivityStateHolder?): RequestConfig {
            val policy = ThreadPolicy(8, 3)
            val options = CacheOptions(true, false, false)
            // The first argument is an absolute time one hour ahead, because 3,600,000 ms is 60
            // minutes. It is computed from the clock on each call, so every config expires one
            // hour after it is built.
            return RequestConfig(
                System.currentTimeMillis() + 3_600_000L,
                policy,
                options,
                10.0,
                1.2,
                60
            )
        }

        @JvmStatic
        fun loadBitmap(context: Context, url: String): Bitmap? {
            // The download goes through the downloader stored on AssetManager, not through the
            // instance this is called on, and ratio is null, so no padding is applied.
            return AssetManager.downloader.downloadBitmap(context, url, null)
        }

        @JvmStatic
        fun resizeToRatio(bitmap: Bitmap, ratio: Float): Bitmap {
            var width = bitmap.width
            var height = bitmap.height
            val logger = LogManager.logger
            logger.debug("start resize bitmap: %dx%d, %f", width, height, ratio)
            val currentWidth = width.toFloat()
            val currentHeight = height.toFloat()
            // Only an exact float match of width/height to ratio returns the input unchanged, and
            // any other ratio leads to a new padded bitmap.
            if (currentWidth / currentHeight == ratio) {
                logger.debug("resize bitmap but same: %dx%d, %f", width, height, ratio)
                return bitmap
            }
            val widthForHeight = currentHeight * ratio
            // One dimension grows and the other is kept. For 100x50 and ratio 4, 50*4 = 200 > 100,
            // so the target is 200x50. For ratio 1, 50 <= 100, so the height becomes 100/1 = 100
            // and the target is 100x100.
            if (widthForHeight > currentWidth) {
                width = widthForHeight.toInt()
            } else {
                height = (currentWidth / ratio).toInt()
            }
            return padBitmap(bitmap, width, height)
        }

        // Centers the bitmap on a canvas of the given size; on OOM it retries with a halved copy and target.
        @JvmStatic
        fun padBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
            var scaled: Bitmap? = null
            try {
                val padded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(padded)
                // The offset is the slack in each axis, and drawing at half of it centres the
                // source. For 80x50 in 100x100, the image is drawn at (10, 25). A source larger
                // than the target in an axis gets offset 0, so it sits at the top-left edge and is
                // cropped.
                val offsetX = if (bitmap.width < width) width - bitmap.width else 0
                val offsetY = if (bitmap.height < height) height - bitmap.height else 0
                val half = 2f
                canvas.drawBitmap(bitmap, offsetX / half, offsetY / half, null)
                return padded
            } catch (e: OutOfMemoryError) {
                LogManager.logger.debug("padding image need resize: %dx%d", width, height)
                // The fallback starts from half the source size and halves it again after each
                // OutOfMemoryError. For a 4000x3000 source it tries 2000x1500, then 1000x750, and
                // so on.
                var sampleWidth = bitmap.width / 2
                var sampleHeight = bitmap.height / 2
                while (sampleWidth > 0 && sampleHeight > 0) {
                    try {
                        scaled = Bitmap.createScaledBitmap(bitmap, sampleWidth, sampleHeight, true)
                    } catch (e1: OutOfMemoryError) {
                        LogManager.logger.debug(
                            "create in sample size bitmap need resize: %dx%d",
                            sampleWidth,
                            sampleHeight
                        )
                        sampleWidth /= 2
                        sampleHeight /= 2
                        continue
                    } catch (e1: Throwable) {
                        LogManager.logger.error(
                            e1,
                            "create in sample size bitmap failed: %dx%d",
                            sampleWidth,
                            sampleHeight
                        )
                    }
                    break
                }
                // scaled stays null when a dimension reaches 0 or a non-memory error occurred, and
                // then the original bitmap comes back unpadded.
                if (scaled == null) {
                    LogManager.logger.debug("padding image failed")
                    return bitmap
                }
                // The target is halved along with the source so the padding keeps the same
                // proportions. This call may itself hit OutOfMemoryError and shrink again.
                return padBitmap(scaled, width / 2, height / 2)
            } catch (e: Throwable) {
                LogManager.logger.error(e, "padding image failed")
                return bitmap
            }
        }
    }

    /**
     * This callback and fifteen others only call notifyUnsupported, which passes every one of
     * these events to SdkHolder.fail().
     */
    override fun onLevel(level: Int) {
        notifyUnsupported()
    }

    fun getDiskCache(): DiskCache {
        synchronized(this) {
            // The cache is created once and stored on AssetManager, so every later call and every
            // other caller of AssetManager.diskCache gets the same DiskCache. Its CacheHelper is
            // bound to that instance.
            if (AssetManager.diskCache == null) {
                AssetManager.diskCache = DiskCache().apply {
                    helper = CacheHelper(this)
                }
            }
            return AssetManager.diskCache!!
        }
    }

    fun addUserAgent(arg: JSONObject?) {
        synchronized(this) {
            val listeners = BaseBridge.listeners
            val iterator = listeners.iterator()
            while (iterator.hasNext()) {
                // Listeners are held weakly. A cleared reference is removed from
                // BaseBridge.listeners during the pass, so the shared list is pruned as a side
                // effect.
                val listener = (iterator.next() as WeakReference<*>).get() as EventListener?
                if (listener == null) {
                    iterator.remove()
                    continue
                }
                try {
                    // Only an existing "user_agent" key is overwritten and the key is never added.
                    // A null arg or a missing key skips the work for that listener, but the
                    // pruning still happens.
                    if (arg == null || arg.has("user_agent") != true) {
                        continue
                    }
                    val current = SdkCore.holder.current()
                    // The value comes from the current holder's listener, not from the listener
                    // being iterated. Nothing changes unless that listener is a SponsoredAdsClient
                    // and buildUserAgent returns non-null.
                    val webClient = current.listener?.let { it as? SponsoredAdsClient }
                    if (webClient != null) {
                        val ua = webClient.buildUserAgent()
                        if (ua != null) {
                            arg.put("user_agent", ua)
                        }
                    }
                } catch (e: Throwable) {
                    LogManager.logger.error(
                        e,
                        "process event parameters failed: %s",
                        listener,
                        arg
                    )
                }
            }
        }
    }

    override fun onRetry(retryCount: Int) {
        notifyUnsupported()
    }

    override fun onToken(token: String?) {
        notifyUnsupported()
    }

    override fun onSession(sessionId: String?) {
        notifyUnsupported()
    }

    fun storeSession(session: Session?): Boolean {
        synchronized(this) {
            // Each access to Session.current is skipped while CrashGuard reports Session as
            // crashing, and any throw is handed to CrashGuard.handleThrowable instead of
            // propagating.
            val previous = if (!CrashGuard.isObjectCrashing(Session::class.java)) {
                try {
                    Session.current
                } catch (e: Throwable) {
                    CrashGuard.handleThrowable(e, Session::class.java)
                    null
                }
            } else null

            if (!CrashGuard.isObjectCrashing(Session::class.java)) {
                try {
                    Session.current = session
                } catch (e: Throwable) {
                    CrashGuard.handleThrowable(e, Session::class.java)
                }
            }

            // The return value tells whether a session was present before the replacement. It is
            // false when the read was skipped or failed, even if the new session was stored.
            return previous != null
        }
    }

    /**
     * Empty on purpose: start, reset and timed events are accepted and ignored.
     */
    override fun onStart() {
    }

    override fun describe(): String? {
        return null
    }

    /**
     * Nothing is closed until the resource is cast to Closeable, and an IOException from closing
     * is swallowed.
     */
    override fun release(resource: Any?) {
        val closeable = resource as Closeable?
        try {
            IoUtils.closeQuietly(closeable)
        } catch (e: IOException) {
        }
    }

    override fun createConfig(
        state: ActivityStateHolder?,
        settings: JSONObject?
    ): RequestConfig? {
        // The returned config is built only from buildRequestConfig(state), with nothing read from
        // settings.
        return buildRequestConfig(state)
    }

    /**
     * No request body is produced, and describe likewise returns no description.
     */
    override fun payload(): ByteArray? = null

    override fun onCampaign(campaign: String?) {
        notifyUnsupported()
    }

    override fun onProductName(productName: String?) {
        notifyUnsupported()
    }

    override fun onCategory(category: String?) {
        notifyUnsupported()
    }

    override fun onReset() {
    }

    override fun onQuery(query: String?) {
        notifyUnsupported()
    }

    override fun onLibraryError(
        error: UnsatisfiedLinkError?,
        loaders: Array<out SoSource>?
    ): Boolean {
        // Only a SoLoaderULError that is not also a SoLoaderDSONotFoundError triggers reunpacking.
        // Any other error returns false.
        if (error is SoLoaderULError && error !is SoLoaderDSONotFoundError) {
            val libraryName = error.soName
            // When soName is null the log line carries no library name, and the message ends after
            // the error text.
            val suffix = if (libraryName == null) "" else ", retrying for specific library $libraryName"
            Log.e(
                "SoLoader",
                "Reunpacking NonApk UnpackingSoSources due to $error$suffix"
            )
            // Every UnpackingSoSource source except b_2 is reunpacked with d(2). The first exception stops the
            // loop and returns false, and true means all of them succeeded. loaders must be
            // non-null on this path.
            for (source in loaders!!) {
                if (source is UnpackingSoSource) {
                    if (source !is com.facebook.soloader.BackupSoSource) {
                        try {
                            Log.e("SoLoader", "Runpacking " + source.name)
                            source.prepare(2)
                        } catch (e: Exception) {
                            Log.e(
                                "SoLoader",
                                "Encountered an exception while reunpacking " + source.name +
                                    " for library " + libraryName + ": ",
                                e
                            )
                            // A single failed source makes the whole recovery report false, and
                            // any sources after it in the array are not reunpacked.
                            return false
                        }
                    }
                }
            }
            return true
        }
        return false
    }

    override fun onTimed(name: String?, time: Long) {
    }

    override fun onMarket(market: String?) {
        notifyUnsupported()
    }

    fun getImageCache(context: Context): EventDatabase {
        synchronized(this) {
            // The database is created from the context of the first caller only. Later calls
            // return the stored EventDatabase.instance and do not use their context.
            var cache = EventDatabase.instance
            if (cache == null) {
                synchronized(this) {
                    cache = EventDatabase.instance
                    if (cache == null) {
                        cache = EventDatabase(context)
                        EventDatabase.instance = cache
                    }
                }
            }
            return cache!!
        }
    }

    override fun onScreen(screen: String?) {
        notifyUnsupported()
    }

    override fun onPage(page: String?) {
        notifyUnsupported()
    }

    override fun onPlacement(placement: String?) {
        notifyUnsupported()
    }

    // Decodes the downloaded file, doubling the sample size after each OutOfMemoryError.
    fun downloadBitmap(
        context: Context,
        url: String,
        ratio: Float?
    ): Bitmap? {
        synchronized(this) {
            val logger = LogManager.logger
            logger.debug("start download image: %s", url)
            val file = downloadFile(context, url)
            if (file == null) {
                logger.debug("download image failed: %s", url)
                return null
            }

            // The sample sizes tried are 1, 2, 4, 8, 16, 32 and 64, which is seven decodes at
            // most. A sample size of 4 decodes a 4000x3000 file to about 1000x750.
            var sampleSize = 1

            while (sampleSize <= 64) {
                try {
                    val input = FileInputStream(file)
                    var result: Bitmap? = null
                    try {
                        val options = BitmapFactory.Options()
                        options.inSampleSize = sampleSize
                        val decoded = BitmapFactory.decodeStream(input, null, options)
                        // A null or zero-sized decode is not retried: result stays null and the
                        // method returns null at once.
                        if (decoded == null || decoded.width == 0 || decoded.height == 0) {
                            LogManager.logger.debug("download image but invalid: %s", url)
                        } else {
                            LogManager.logger.debug("finish download image: %s", url)
                            result = if (ratio == null) {
                                decoded
                            } else {
                                resizeToRatio(decoded, ratio)
                            }
                        }
                    } catch (throwable: Throwable) {
                        // The stream is closed with the throwable attached and the throwable is
                        // rethrown, so an OutOfMemoryError still reaches the outer catch that
                        // doubles the sample size.
                        ErrorUtils.closeWithSuppressed(input, throwable)
                        throw throwable
                    }
                    input.close()
                    return result
                } catch (e: OutOfMemoryError) {
                    LogManager.logger.debug("download image but need resizing: %d, %s", sampleSize, url)
                } catch (e: Throwable) {
                    LogManager.logger.error(e, "download image failed: %s", url)
                    return null
                }
                sampleSize *= 2
            }

            // This is reached only when even sample size 64 ran out of memory.
            return null
        }
    }

    override fun onStatus(status: Int) {
        notifyUnsupported()
    }

    override fun onKeyed(value: Any?, key: String) {
        notifyUnsupported()
    }

    fun downloadFile(context: Context, url: String): File? {
        synchronized(this) {
            var temp: File? = null
            try {
                val cache = getDiskCache()
                // The lookup is keyed by the file name that getCacheFile derives for the URL, and
                // the cache object is locked so the lookup is not interleaved with other users of
                // that cache.
                val cached = synchronized(cache) {
                    val name = cache.getCacheFile(context, url).name
                    cache.findCachedFile(context, name)
                }

                if (cached != null) {
                    LogManager.logger.debug("disk cache existed: %s, %s", cached, url)
                    return cached
                }

                // The temp file is created inside the cache directory, so the later renameTo stays
                // within one directory.
                temp = File.createTempFile(
                    "download_",
                    ".tmp",
                    getDiskCache().cacheDir(context)
                )

                LogManager.logger.debug("start download file: %s -> %s", url, temp)
                val input = URL(url).openStream()
                try {
                    val output = FileOutputStream(temp)
                    try {
                        // Both streams are closed on every path. On failure each is closed with
                        // the throwable attached before it is rethrown, and the outer catch turns
                        // that into a null result.
                        input.copyTo(output)
                    } catch (t: Throwable) {
                        ErrorUtils.closeWithSuppressed(output, t)
                        throw t
                    }
                    output.close()
                } catch (t: Throwable) {
                    ErrorUtils.closeWithSuppressed(input, t)
                    throw t
                }
                input.close()

                val target = getDiskCache().getCacheFile(context, url)
                // The file appears under its cache name only after a complete copy, so a partial
                // download is never stored under that name. A failed rename returns null and
                // leaves the temp file for the finally block.
                if (!temp.renameTo(target)) {
                    LogManager.logger.debug("save download file failed: %s -> %s", temp, target)
                    return null
                }
                LogManager.logger.debug("save download file: %s -> %s", temp, target)
                // The file is registered with the cache only after it sits at its final path.
                getDiskCache().putCacheFile(context, target)
                return target
            } catch (e: Throwable) {
                LogManager.logger.error(e, "download file failed: %s", url)
                return null
            } finally {
                // After a successful rename the temp path no longer exists, so nothing is deleted.
                // A partial or unrenamed download is removed here. On a cache hit temp is null and
                // this block does nothing.
                if (temp != null && true == temp.exists()) {
                    if (temp.delete()) {
                        LogManager.logger.debug("delete temp file: %s", temp)
                    } else {
                        LogManager.logger.debug("delete temp file failed: %s", temp)
                    }
                }
            }
        }
    }

    override fun onIntervalSet(interval: String?) {
        notifyUnsupported()
    }

    override fun onLabel(label: String?) {
        notifyUnsupported()
    }

    // Returns the measurement flag value selected by kind.
    override fun fetchValue(): Any? {
        // Kinds 5, 7, 9, 10, 11, 12 and 14 return a Boolean, and kinds 4, 6, 8, 13 and any other
        // value return an Int. For example, kind 3 falls to else and reads longFlag(3).
        return when (kind) {
            4 -> {
                val results = ResultsHolder.results
                // toInt keeps only the low 32 bits of the long, so a value outside the Int range
                // wraps. For example, 4294967297L becomes 1.
                FlagDefaults.longFlag(4).toInt()
            }
            5 -> {
                val results = ResultsHolder.results
                FlagDefaults.booleanFlag(5)
            }
            6 -> {
                val results = ResultsHolder.results
                FlagDefaults.longFlag(6).toInt()
            }
            7 -> FlagDefaults.booleanFlag(7)
            8 -> {
                val results = ResultsHolder.results
                FlagDefaults.longFlag(8).toInt()
            }
            9 -> {
                val results = ResultsHolder.results
                FlagDefaults.booleanFlag(9)
            }
            10 -> {
                val results = ResultsHolder.results
                FlagDefaults.booleanFlag(10)
            }
            11 -> {
                val results = ResultsHolder.results
                FlagDefaults.booleanFlag(11)
            }
            12 -> {
                val results = ResultsHolder.results
                FlagDefaults.booleanFlag(12)
            }
            13 -> {
                val results = ResultsHolder.results
                FlagDefaults.longFlag(13).toInt()
            }
            14 -> {
                val results = ResultsHolder.results
                FlagDefaults.booleanFlag(14)
            }
            else -> {
                val results = ResultsHolder.results
                FlagDefaults.longFlag(kind).toInt()
            }
        }
    }
}
