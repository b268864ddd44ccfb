/*
 * Draws a speech-bubble tooltip: a rounded rectangle with wrapped text and a triangular arrow on
 * the left edge, or on the right for any other direction. The constructor fixes the size, the text
 * layout and the arrow path once, from resource dimensions and maxTextWidth. Draw then places the
 * rectangle inside the current bounds, leaving arrowSize free on the arrow's side. It paints the
 * shadow, arrow, fill and text in that order.
 */
package app.inapp

import com.minevel.aiqua.sdk.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat as ColorResources
import kotlin.math.min

class TooltipDrawable(
    context: Context,
    text: String,
    maxTextWidth: Float,
    private val arrowDirection: Direction
) : Drawable() {
    private val arrowTop = context.resources.getDimension(R.dimen.expandable_badge_message_arrow_top)
    /**
     * Public, like arrowSize, so callers can read the arrow geometry.
     */
    val arrowBottom = context.resources.getDimension(R.dimen.expandable_badge_message_arrow_bottom)
    private val shadowRadius = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_radius)
    private val shadowDx = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_dx)
    private val shadowDy = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_dy)
    private val textPadding = context.resources.getDimension(R.dimen.expandable_badge_message_text_padding)
    private val cornerRadius = context.resources.getDimension(R.dimen.expandable_badge_message_corner_radius)
    val arrowSize = context.resources.getDimension(R.dimen.expandable_badge_message_arrow_size)
    private val textSize = context.resources.getDimension(R.dimen.expandable_badge_message_text_size)
    private val textColor = ColorResources.getColor(context, R.color.colorExpandableBadgeMessageText)
    private val backgroundColor = ColorResources.getColor(context, R.color.colorExpandableBadgeMessageBackground)
    private val shadowColor = ColorResources.getColor(context, R.color.colorExpandableBadgeMessageShadow)
    private val intrinsicWidth: Int
    private val intrinsicHeight: Int
    private val arrowPath = Path()
    private val bounds = RectF()
    private val fillPaint = Paint()
    private val shadowPaint = Paint()
    private val textLayout: StaticLayout
    private val strokePaint = Paint()

    init {
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.color = textColor
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textSize = textSize
        val textWidth = textPaint.measureText(text)
        // Example: padding 8, text width 100 and arrow 10 give 126; with maxTextWidth 120 the
        // width is capped at 120 and the text wraps.
        val width = 2 * textPadding + textWidth + arrowSize
        if (width <= maxTextWidth)
            intrinsicWidth = width.toInt()
        else{
            intrinsicWidth = maxTextWidth.toInt()
        }
        // The wrap width is what remains after the arrow and both paddings, so it stays positive
        // only if the width exceeds arrowSize plus twice the padding.
        textLayout = StaticLayout(text, textPaint,
            intrinsicWidth - arrowSize.toInt() - textPadding.toInt() * 2,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f, 0.0f, false)
        intrinsicHeight = textLayout.height + textPadding.toInt() * 2
        fillPaint.isAntiAlias = true
        fillPaint.isDither = true
        fillPaint.color = backgroundColor

        shadowPaint.isAntiAlias = true
        shadowPaint.isDither = true
        shadowPaint.color = backgroundColor
        shadowPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)

        // Fill-and-stroke at width 4 spreads the arrow 2 pixels beyond its path on every side.
        strokePaint.strokeWidth = 4.0f
        strokePaint.color = backgroundColor
        strokePaint.style = Paint.Style.FILL_AND_STROKE
        strokePaint.isAntiAlias = true
        strokePaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)

        // The arrow tip's height is the smaller of half the bubble and half of arrowTop. For
        // example, height 80 and arrowTop 40 give 20, so tall bubbles keep the arrow near the top.
        val y = min(intrinsicHeight / 2.0f, arrowTop / 2.0f)
        // The tip sits at x 0, and the base sits at x arrowBottom, spanning arrowBottom vertically
        // around y.
        var path = listOf(Pair(0.0f, y),
            Pair(arrowBottom, y - arrowBottom / 2.0f),
            Pair(arrowBottom, y + arrowBottom / 2.0f))
        // Mirror the arrow to the right edge
        if (arrowDirection != Direction.LEFT)
            // Each x becomes intrinsicWidth minus x, which puts the tip on the right edge.
            path = path.map { Pair(intrinsicWidth - it.first, it.second)}

        arrowPath.fillType = Path.FillType.EVEN_ODD
        // Starting at the last point and then visiting all three points closes the triangle.
        arrowPath.moveTo(path[2].first, path[2].second)
        for (i in 0 until path.size) {
            val point = path[i]
            arrowPath.lineTo(point.first, point.second)
        }
        arrowPath.close()
    }

    override fun draw(canvas: Canvas) {
        // The rectangle is inset by arrowSize on the arrow's side, while the arrow path stays in
        // intrinsic coordinates and is not offset by the bounds.
        val rect = when (arrowDirection) {
            Direction.LEFT -> RectF(bounds.left + arrowSize, bounds.top, bounds.right, bounds.bottom)
            else -> RectF(bounds.left, bounds.top, bounds.right - arrowSize, bounds.bottom)
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint)
        canvas.drawPath(arrowPath, strokePaint)
        // The fill drawn last covers the shadow inside the rectangle and any part of the arrow
        // stroke that overlaps it.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)
        // Save and restore keep the translation used for the text from leaking into later draws on
        // the canvas.
        canvas.save()
        val x = when (arrowDirection) {
            Direction.LEFT -> arrowSize + textPadding
            else -> textPadding
        }
        canvas.translate(x, textPadding)
        textLayout.draw(canvas)
        canvas.restore()
    }

    override fun getIntrinsicHeight() = intrinsicHeight

    override fun getIntrinsicWidth() = intrinsicWidth

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        this.bounds.set(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // Alpha, color filter, dither and bitmap filtering here reach only shadowPaint.
        if (shadowPaint.alpha != alpha) {
            shadowPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        shadowPaint.colorFilter = colorFilter
    }

    override fun setDither(dither: Boolean) {
        shadowPaint.isDither = dither
        invalidateSelf()
    }

    override fun setFilterBitmap(filter: Boolean) {
        shadowPaint.isFilterBitmap = filter
        invalidateSelf()
    }
}
