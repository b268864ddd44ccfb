/*
 * Estimates a bitmap's memory as width times height times a per-pixel byte count looked up from
 * its config.
 */
package app.bitmaps

import android.graphics.Bitmap

/** Byte sizes of bitmaps by config. */
object BitmapSizes {
    @JvmStatic
    fun bytesPerPixel(config: Bitmap.Config?): Int = when (config) {
        Bitmap.Config.ALPHA_8 -> 1
        Bitmap.Config.RGB_565, Bitmap.Config.ARGB_4444 -> 2
        Bitmap.Config.RGBA_F16 -> 8
        else -> 4
    }

    /**
     * For example, 100×50 in RGB_565 gives 10000.
     */
    @JvmStatic
    fun sizeInBytes(width: Int, height: Int, config: Bitmap.Config?): Int = width * height * bytesPerPixel(config)
}
