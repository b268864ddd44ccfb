package app.bitmappool

import android.graphics.Bitmap
import app.pool.SizedPool

/**
 * Bitmaps for reuse: get gives back a released bitmap of at least the size asked for, or a new
 * one of that size (RGB_565, 2 bytes a pixel, one pixel wide).
 */
class BitmapPool : SizedPool {
    private val free = ArrayList<Bitmap>()

    @Synchronized
    override fun get(size: Int): Any? {
        val index = free.indexOfFirst { it.allocationByteCount >= size }
        if (index >= 0) {
            return free.removeAt(index)
        }
        return Bitmap.createBitmap(1, Math.ceil(size / 2.0).toInt().coerceAtLeast(1), Bitmap.Config.RGB_565)
    }

    @Synchronized
    override fun release(value: Any?) {
        val bitmap = value as Bitmap? ?: return
        if (!bitmap.isRecycled && bitmap.isMutable) {
            free.add(bitmap)
        }
    }
}
