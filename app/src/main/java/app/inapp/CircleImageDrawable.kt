/*
 * Draws a bitmap as a circle of a fixed diameter, optionally over a drop shadow. The constructor
 * crops and scales the bitmap once into a shader. Draw then paints ovals that fill whatever bounds
 * were last set, so the shader and the bounds together decide what shows.
 */
package app.inapp

import com.minevel.aiqua.sdk.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat as ColorResources
import kotlin.math.min

@Suppress("WeakerAccess")
class CircleImageDrawable(
    context: Context,
    bitmap: Bitmap,
    private val diameter: Int,
    private val hasShadow: Boolean
) : Drawable() {
    /**
     * Shadow metrics and color come from resources and are used only when hasShadow is true.
     */
    private val shadowRadius = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_radius)
    private val shadowDx = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_dx)
    private val shadowDy = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_dy)
    private val shadowColor = ColorResources.getColor(context, R.color.colorExpandableBadgeMessageShadow)
    private val imagePaint = Paint()
    private val shadowPaint = Paint()
    private val bounds = RectF()

    init {
        // Crop the bitmap to a centered square before scaling it to the diameter
        val min = min(bitmap.width, bitmap.height)
        // Example: a 300x200 bitmap gives min 200, x 50 and y 0, keeping its middle 200x200
        // square.
        val x = (bitmap.width - min) / 2
        val y = (bitmap.height - min) / 2
        val cropped = Bitmap.createBitmap(bitmap, x, y, min, min)
        val scaled = Bitmap.createScaledBitmap(cropped, diameter, diameter, true)
        // CLAMP repeats the edge pixels wherever the oval extends past the diameter-sized bitmap.
        val shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        this.imagePaint.isAntiAlias = true
        this.imagePaint.isDither = true
        this.imagePaint.shader = shader
        if (hasShadow) {
            // The shadow oval paints a transparent fill, so its visible effect comes from the
            // shadow layer.
            shadowPaint.color = Color.TRANSPARENT
            shadowPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)
        }
    }

    override fun draw(canvas: Canvas) {
        // The shadow is drawn first so that the image oval covers it.
        if (hasShadow)
            canvas.drawOval(bounds, shadowPaint)
        canvas.drawOval(bounds, imagePaint)
    }

    override fun getIntrinsicHeight() = diameter

    override fun getIntrinsicWidth() = diameter

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // A float copy is kept because drawOval takes a RectF.
        this.bounds.set(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // The redraw is skipped when alpha is unchanged, and only the image paint takes the alpha,
        // not the shadow.
        if (imagePaint.alpha != alpha) {
            imagePaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        imagePaint.colorFilter = colorFilter
    }

    override fun setDither(dither: Boolean) {
        imagePaint.isDither = dither
        invalidateSelf()
    }

    override fun setFilterBitmap(filter: Boolean) {
        imagePaint.isFilterBitmap = filter
        invalidateSelf()
    }
}
