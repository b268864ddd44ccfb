/*
 * Draws a drop shadow around its bounds by filling a copy of the bounds, or of a rounded shape,
 * that is grown by a spread, shifted by an offset and blurred through the paint's mask filter. The
 * constructor sets the blur on the paint once. The draw method resolves corner radii from the
 * optional CornerShape, converting from dp to px on each draw, and clips out the original area so
 * only the part outside it shows. The alpha and color filter setters change the same paint and
 * request a redraw.
 */
package app.shadow

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import app.util2.AppUtils
import app.util2.AlphaConverter
import app.shadow.ShadowMath
import app.compat.util.CornerShape
import app.compat.util.CornerRadii
import app.compat.util.CornerPoint

class ShadowDrawable(
    val context: Context,
    val color: Int,
    val offsetX: Float,
    val offsetY: Float,
    blur: Float,
    val spread: Float,
    var shape: CornerShape?
) : Drawable() {

    /** Shadow draw paint */
    val paint = Paint()

    /**
     * Halves the blur before converting it to px. A px value of 8.5 gives sigma (8.5 − 0.5) /
     * 0.57735 ≈ 13.86. Values of 0.5 or less give 0, and no mask filter is set, leaving hard
     * edges.
     */
    init {
        paint.color = color
        val blur = AppUtils.dpToPx(blur * 0.5f)
        // Convert the blur radius to a BlurMaskFilter sigma
        val sigma = if (blur > 0.5f) (blur - 0.5f)/0.57735f else 0.0f
        if (sigma > 0.0f) {
            paint.maskFilter = BlurMaskFilter(sigma, BlurMaskFilter.Blur.NORMAL)
        }
    }

    override fun draw(canvas: Canvas) {
        val shape = this.shape
        // Original bounds in dp
        val widthDp = AppUtils.pxToDp(bounds.width().toFloat())
        val heightDp = AppUtils.pxToDp(bounds.height().toFloat())
        // Resolve corner radii
        val cornerRadii =
            if(shape != null)
                // The shape resolves in dp from the bounds size converted back to dp and the
                // layout direction. Each corner is then converted to px for the Path calls.
                shape.resolve(layoutDirection, context, widthDp, heightDp).let {
                    CornerRadii(
                        CornerPoint(AppUtils.dpToPx(it.topLeft.x), AppUtils.dpToPx(it.topLeft.y)),
                        CornerPoint(AppUtils.dpToPx(it.topRight.x), AppUtils.dpToPx(it.topRight.y)),
                        CornerPoint(AppUtils.dpToPx(it.bottomLeft.x), AppUtils.dpToPx(it.bottomLeft.y)),
                        CornerPoint(AppUtils.dpToPx(it.bottomRight.x), AppUtils.dpToPx(it.bottomRight.y))
                    )
                }
            else null
        // Shadow spread in pixels
        val spread = AppUtils.dpToPx(this.spread)
        // Original bounds
        val rect0 = RectF(bounds)
        // Shadow rect
        val rectS = RectF(bounds)
        // With bounds (0,0,100,50), a 4 px spread and a 2 px Y offset, rectS grows to
        // (−4,−4,104,54) and then shifts to (−4,−2,104,56).
        rectS.inset(-spread, -spread)
        rectS.offset(AppUtils.dpToPx(offsetX), AppUtils.dpToPx(offsetY))

        // Saving first lets restoreToCount undo the clip, so it does not leak into later drawing
        // on the same canvas.
        val initSnapshot = canvas.save()
        if(cornerRadii != null && cornerRadii.hasCorners) {
            // Clip original bounds roundRect
            rect0.inset(0.4f, 0.4f)
            val roundedRectPath = Path()
            roundedRectPath.addRoundRect(rect0,
                floatArrayOf(
                    cornerRadii.topLeft.x, cornerRadii.topLeft.y,
                    cornerRadii.topRight.x, cornerRadii.topRight.y,
                    cornerRadii.bottomRight.x, cornerRadii.bottomRight.y,
                    cornerRadii.bottomLeft.x, cornerRadii.bottomLeft.y),
                Path.Direction.CW)
            canvas.clipOutPath(roundedRectPath)

            // Draw shadow roundRect
            val shadowRectPath = Path()
            // Each radius is grown with ShadowMath.expand using the spread, so the corners of the
            // larger shadow rectangle follow the grown outline.
            shadowRectPath.addRoundRect(rectS,
                floatArrayOf(
                    ShadowMath.expand(cornerRadii.topLeft.x, spread), ShadowMath.expand(cornerRadii.topLeft.y, spread),
                    ShadowMath.expand(cornerRadii.topRight.x, spread), ShadowMath.expand(cornerRadii.topRight.y, spread),
                    ShadowMath.expand(cornerRadii.bottomRight.x, spread), ShadowMath.expand(cornerRadii.bottomRight.y, spread),
                    ShadowMath.expand(cornerRadii.bottomLeft.x, spread), ShadowMath.expand(cornerRadii.bottomLeft.y, spread)),
                Path.Direction.CW)
            canvas.drawPath(shadowRectPath, paint)
        } else {
            // Clip original bounds rectangle
            canvas.clipOutRect(this@ShadowDrawable.bounds)
            // Draw shadow rectangle
            canvas.drawRect(rectS, paint)
        }

        canvas.restoreToCount(initSnapshot)
    }

    /**
     * An alpha of 255 is opaque, 1 to 254 is translucent and 0 is transparent.
     */
    override fun getOpacity(): Int {
        val alpha = paint.alpha
        return when (alpha) {
            (255) -> PixelFormat.OPAQUE
            in (1..254) -> PixelFormat.TRANSLUCENT
            else -> PixelFormat.TRANSPARENT
        }
    }

    override fun setAlpha(alpha: Int) {
        // Scales the color's own alpha by the requested alpha instead of replacing it. A color
        // alpha of 128 with a requested alpha of 255 gives 128 before conversion, and a requested
        // alpha of 127 gives about 63.75.
        paint.alpha = AlphaConverter.convert(((Color.alpha(color) / 0xFF.toFloat()) * (alpha / 255.0f)) * 0xFF)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

}
