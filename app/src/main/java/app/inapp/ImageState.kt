/*
 * Holds the load and draw state for one image shown in a GifView: the decoded drawable, its
 * natural size, the view size, and the center-crop scale and offsets derived from them.
 * loadInAppImage fills the drawable and sizes, then calls layoutCircle to compute the transform.
 * When a diameter is set, layoutCircle also builds the offscreen bitmap and paints. startAnimation
 * runs last, after a drawable exists.
 */
package app.inapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import app.cache.DispatchTask
import logging.SdkLogger as Logger
import androidx.core.content.ContextCompat as ColorResources
import com.minevel.aiqua.sdk.R
import com.minevel.aiqua.sdk.inapp.ui.GifView
import java.lang.ref.WeakReference

class ImageState {

    /**
     * Null until a load succeeds, and null again after a failed load; loadInAppImage checks it to
     * choose between the success and error callbacks.
     */
    var drawable: Drawable? = null
    /**
     * Weak, so this state does not keep the view alive.
     */
    var viewRef: WeakReference<GifView>? = null

    var animated = false
    /**
     * Alias of animated with explicit JVM accessor names, so Java callers see isAnimatedState and
     * setAnimatedState.
     */
    var isAnimated
        @JvmName("isAnimatedState") get() = animated
        @JvmName("setAnimatedState")
        set(value) { animated = value }
    var intrinsicWidth = 0
    var intrinsicHeight = 0
    var viewWidth = 0
    var viewHeight = 0
    /**
     * Scale and offsets stay zero until layoutCircle runs with all four sizes non-zero, and are
     * reset to zero whenever any of those sizes is zero.
     */
    var scale = 0f
    var offsetX = 0f
    var offsetY = 0f

    /**
     * When above zero, layoutCircle also allocates the circle bitmap and both paints; zero or less
     * skips them.
     */
    var diameter = 0
    var bitmap: Bitmap? = null
    var canvas: Canvas? = null
    var shaderPaint: Paint? = null
    var shadowPaint: Paint? = null

    val updateTask = DispatchTask(this, 23)

    fun layoutCircle(context: Context) {
        // Center-crop: the smaller ratio wins, so the image covers the view on both axes. For a
        // 200x100 image in a 100x100 view, scaleX is 2 and scaleY is 1, so scale is 1. Then
        // offsetX is (100-200)/2 = -50 and offsetY is 0, which cuts 50 px off each side.
        if (viewWidth != 0 && viewHeight != 0 && intrinsicWidth != 0 && intrinsicHeight != 0) {
            val scaleX = intrinsicWidth.toFloat() / viewWidth
            val scaleY = intrinsicHeight.toFloat() / viewHeight
            scale = 1 / minOf(scaleX, scaleY)
            offsetX = (viewWidth - intrinsicWidth * scale) / 2
            offsetY = (viewHeight - intrinsicHeight * scale) / 2
            Logger.log(
                "draw information: %f, %fx%f, %dx%d, %dx%d",
                scale,
                offsetX,
                offsetY,
                viewWidth,
                viewHeight,
                intrinsicWidth,
                intrinsicHeight
            )
            if (diameter > 0) {
                // The bitmap matches the view size, not the diameter. The canvas draws into it and
                // the shader paint samples it, so both share this one bitmap, and each call makes
                // a new one.
                val result = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
                val shadowRadius = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_radius)
                val shadowDx = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_dx)
                val shadowDy = context.resources.getDimension(R.dimen.expandable_badge_message_shadow_dy)
                canvas = Canvas(result)
                shaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = BitmapShader(result, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                }
                // Transparent fill, so only the shadow layer shows when this paint is drawn.
                shadowPaint = Paint().apply {
                    color = Color.TRANSPARENT
                    setShadowLayer(shadowRadius, shadowDx, shadowDy, ColorResources.getColor(context, R.color.colorExpandableBadgeMessageShadow))
                }
                Logger.log(
                    "diameter: %d, %f, %f, %f",
                    diameter,
                    shadowRadius,
                    shadowDx,
                    shadowDy
                )
                bitmap = result
            }
        } else {
            scale = 0f
            offsetX = 0f
            offsetY = 0f
        }
    }

    fun startAnimation() {
        if (animated) {
            // Only a bare AnimatedImageDrawable is started, looping forever. A ShadowedDrawable or
            // a static drawable is left as is, and nothing happens while animated is false.
            if (drawable !is ShadowedDrawable) {
                val check = drawable
                if (check is AnimatedImageDrawable) {
                    check.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                    check.start()
                }
            }
        }
    }
}
