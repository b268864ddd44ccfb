/*
 * Builds 4x5 Android colour matrices for contrast, grayscale, hue rotation, inversion and sepia,
 * and wraps a matrix into a RenderEffect that can follow an earlier effect. Rows give R, G, B and
 * A; the fifth column adds an offset in 0–255 units, and alpha always passes through.
 */
package app.graphics

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.math.cos
import kotlin.math.sin

/** Colour matrices of the CSS filter functions (Filter Effects spec), and their render effects. */
object ColorMatrices {
    /** The matrix as a colour filter effect applied after [previous], when there is one. */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.S)
    fun chainEffect(matrix: ColorMatrix, previous: RenderEffect?): RenderEffect {
        val filter = ColorMatrixColorFilter(matrix)
        // With a previous effect, the filter applies to that effect's output.
        return if (previous == null) RenderEffect.createColorFilterEffect(filter)
        else RenderEffect.createColorFilterEffect(filter, previous)
    }

    /** 1 leaves the colours, 0 gives mid grey. */
    @JvmStatic
    fun contrastMatrix(amount: Float): ColorMatrix {
        // Scales each channel around mid grey: at 0.5 the intercept is 63.75, so 255 maps to
        // 191.25 and 0 to 63.75.
        val intercept = 255f * (0.5f - amount / 2f)
        return ColorMatrix(floatArrayOf(
            amount, 0f, 0f, 0f, intercept,
            0f, amount, 0f, 0f, intercept,
            0f, 0f, amount, 0f, intercept,
            0f, 0f, 0f, 1f, 0f))
    }

    /** 1 is fully grey, 0 leaves the colours. */
    @JvmStatic
    fun grayscaleMatrix(amount: Float): ColorMatrix {
        // A blend between luminance rows (inv 0) and identity (inv 1); at amount 1 every row is
        // 0.2126, 0.7152, 0.0722, so R, G and B are equal.
        val inv = 1f - amount
        return ColorMatrix(floatArrayOf(
            0.2126f + 0.7874f * inv, 0.7152f - 0.7152f * inv, 0.0722f - 0.0722f * inv, 0f, 0f,
            0.2126f - 0.2126f * inv, 0.7152f + 0.2848f * inv, 0.0722f - 0.0722f * inv, 0f, 0f,
            0.2126f - 0.2126f * inv, 0.7152f - 0.7152f * inv, 0.0722f + 0.9278f * inv, 0f, 0f,
            0f, 0f, 0f, 1f, 0f))
    }

    /** Rotates the hue by [degrees]. */
    @JvmStatic
    fun hueRotateMatrix(degrees: Float): ColorMatrix {
        // At 0 degrees c is 1 and s is 0, so the first row is 1, 0, 0 and the matrix is the
        // identity.
        val rad = Math.toRadians(degrees.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        return ColorMatrix(floatArrayOf(
            0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0f, 0f,
            0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0f, 0f,
            0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f))
    }

    /** 1 inverts the colours, 0 leaves them. */
    @JvmStatic
    fun invertMatrix(amount: Float): ColorMatrix {
        // Each channel becomes v*(1-2a)+255a: at 1 that is 255-v, and at 0.5 every channel is
        // 127.5.
        val slope = 1f - 2f * amount
        val intercept = 255f * amount
        return ColorMatrix(floatArrayOf(
            slope, 0f, 0f, 0f, intercept,
            0f, slope, 0f, 0f, intercept,
            0f, 0f, slope, 0f, intercept,
            0f, 0f, 0f, 1f, 0f))
    }

    /** 1 is fully sepia, 0 leaves the colours. */
    @JvmStatic
    fun sepiaMatrix(amount: Float): ColorMatrix {
        // Same blend as grayscale; inv 1 gives identity, inv 0 the sepia coefficients.
        val inv = 1f - amount
        return ColorMatrix(floatArrayOf(
            0.393f + 0.607f * inv, 0.769f - 0.769f * inv, 0.189f - 0.189f * inv, 0f, 0f,
            0.349f - 0.349f * inv, 0.686f + 0.314f * inv, 0.168f - 0.168f * inv, 0f, 0f,
            0.272f - 0.272f * inv, 0.534f - 0.534f * inv, 0.131f + 0.869f * inv, 0f, 0f,
            0f, 0f, 0f, 1f, 0f))
    }
}
