/*
 * Downloads and decodes an image for a GifView, stores it in an ImageState, lays it out and
 * reports the outcome through one of two callbacks. Download and decode run on the IO dispatcher.
 * Sizing, layout, animation start and the callbacks run on the caller's dispatcher once
 * withContext returns. GifLoadJob only wraps the call as a coroutine body for a caller to launch.
 */
package app.inapp

import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.os.Build
import image.cache.AssetManager
import logging.SdkLogger as Logger
import com.minevel.aiqua.sdk.inapp.ui.GifView
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The icon load as a coroutine body, for a caller that launches it. */
fun GifLoadJob(
    url: String, diameter: Int, player: ImageState, view: GifView, ctx: Context,
    onSuccess: Runnable, onError: Runnable, cont: Continuation<*>?,
): suspend CoroutineScope.() -> Unit = { loadInAppImage(url, diameter, player, view, ctx, onSuccess, onError) }

suspend fun loadInAppImage(url: String, diameter: Int, state: ImageState, imageView: GifView, context: Context, onSuccess: Runnable, onError: Runnable) {
    Logger.log("load: %s, %d", url, diameter)
    // View ref and diameter are set before the download so that layoutCircle, which runs after it,
    // sees the diameter.
    state.viewRef = WeakReference(imageView)
    state.diameter = diameter
    state.drawable = withContext(Dispatchers.IO) {
        val file = AssetManager.downloader.downloadFile(context, url)
        // A failed download yields a null drawable and takes the error path.
        if (file == null) {
            null
        } else {
            try {
                // From API 28 an animated GIF or WebP decodes to an AnimatedImageDrawable, which
                // startAnimation runs; a stream decode gives only its first frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(file.readBytes())))
                } else {
                    FileInputStream(file).use { stream ->
                        Drawable.createFromStream(stream, null)
                    }
                }
            } catch (e: Throwable) {
                Logger.error(e, "load drawable failed: %s", file)
                null
            }
        }
    }
    val drawable = state.drawable
    if (drawable != null) {
        state.intrinsicWidth = drawable.intrinsicWidth
        state.intrinsicHeight = drawable.intrinsicHeight
        // Bounds are set at the natural size; the scale and offsets from layoutCircle apply on top
        // of them.
        drawable.setBounds(0, 0, state.intrinsicWidth, state.intrinsicHeight)
    }
    // Runs even when loading failed; with any size still zero it only resets the scale and
    // offsets.
    state.layoutCircle(context)
    if (state.drawable != null) {
        Logger.log("load url success: %b, %s, %s", state.animated, state.drawable, url)
        state.startAnimation()
        onSuccess.run()
    } else {
        Logger.log("load url failed: %s", url)
        onError.run()
    }
}
