/*
 * Draws an ImageState's drawable scaled and offset straight onto the view canvas. When the state's
 * diameter is positive, the drawable is instead rendered into the state's offscreen bitmap and
 * shown as two circles at the centre, with the shadow paint under the shader paint. Animation runs
 * only while the view is attached, the screen is on, the view and window are visible and both
 * sizes are positive, and every lifecycle or visibility callback calls updateAnimation to start or
 * stop it. While a ShadowedDrawable or AnimatedImageDrawable animates, each draw reschedules the
 * state's updateTask about 30 ms ahead through the callback held in viewRef.
 */
package com.minevel.aiqua.sdk.inapp.ui

import app.inapp.ImageState
import app.inapp.ShadowedDrawable
import logging.SdkLogger as Logging
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

class GifView : View {
	var gifState: ImageState? = null
	var player: ImageState?
		get() = gifState
		set(value) { gifState = value }
	private var screenState = SCREEN_STATE_ON
	private var attachedToWindow = false

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

	override fun invalidateDrawable(drawable: Drawable) {
		invalidate()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		attachedToWindow = true
		updateAnimation()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		attachedToWindow = false
		updateAnimation()
	}

	override fun onDraw(canvas: Canvas) {
		// A zero scale collapses the drawing to nothing, so the call returns before touching the
		// state's bitmap or canvas.
		if (gifState == null || gifState!!.drawable == null || gifState!!.scale == 0f) {
			return
		}

		if (gifState!!.diameter > 0) {
			if (gifState!!.bitmap == null) return
			if (gifState!!.canvas == null) return
			if (gifState!!.shaderPaint == null) return
			if (gifState!!.shadowPaint == null) return

			// Clearing each frame stops pixels of the previous frame from showing through
			// transparent parts of the new one.
			gifState!!.bitmap!!.eraseColor(Color.TRANSPARENT)

			gifState!!.canvas!!.save()
			gifState!!.canvas!!.translate(gifState!!.offsetX, gifState!!.offsetY)
			gifState!!.canvas!!.scale(gifState!!.scale, gifState!!.scale)
			gifState!!.drawable!!.draw(gifState!!.canvas!!)
			gifState!!.canvas!!.restore()

			// Both circles use radius diameter / 2 at the stored view centre, so a diameter of 48
			// in a 100 by 100 view gives a radius of 24 at (50, 50).
			canvas.drawCircle(
				gifState!!.viewWidth / 2f,
				gifState!!.viewHeight / 2f,
				gifState!!.diameter / 2f,
				gifState!!.shadowPaint!!
			)
			canvas.drawCircle(
				gifState!!.viewWidth / 2f,
				gifState!!.viewHeight / 2f,
				gifState!!.diameter / 2f,
				gifState!!.shaderPaint!!
			)
		} else {
			canvas.save()
			canvas.translate(gifState!!.offsetX, gifState!!.offsetY)
			canvas.scale(gifState!!.scale, gifState!!.scale)
			gifState!!.drawable!!.draw(canvas)
			canvas.restore()
		}

		if (gifState!!.isAnimated && (gifState!!.drawable is ShadowedDrawable ||
					gifState!!.drawable is AnimatedImageDrawable)
		) {
			val target: Drawable = gifState!!.drawable!!
			val callback = gifState!!.viewRef?.get()
			val task = gifState!!.updateTask
			// For updating animation
			callback?.unscheduleDrawable(target, task)
			callback?.scheduleDrawable(target, task, SystemClock.uptimeMillis() + 30L)
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)

		if (gifState != null) {
			val context: Context = context
			val width = right - left
			val height = bottom - top

			// layoutCircle runs only when the size differs from the one the state last stored.
			if (gifState!!.viewWidth != width || gifState!!.viewHeight != height) {
				Logging.logger.debug(
					"size changed: %dx%d -> %dx%d",
					gifState!!.viewWidth,
					gifState!!.viewHeight,
					width, height
				)
				gifState!!.viewWidth = width
				gifState!!.viewHeight = height
				gifState!!.layoutCircle(context)
			}
		}

		updateAnimation()
	}

	override fun onScreenStateChanged(screenState: Int) {
		super.onScreenStateChanged(screenState)
		this.screenState = screenState
		updateAnimation()
	}

	override fun onVisibilityChanged(changedView: View, visibility: Int) {
		super.onVisibilityChanged(changedView, visibility)
		updateAnimation()
	}

	override fun onWindowVisibilityChanged(visibility: Int) {
		super.onWindowVisibilityChanged(visibility)
		updateAnimation()
	}

	override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
		// Turns the absolute uptime into a delay, so a time 30 ms ahead posts after about 30 ms.
		postDelayed(what, `when` - SystemClock.uptimeMillis())
	}

	override fun unscheduleDrawable(who: Drawable, what: Runnable) {
		removeCallbacks(what)
	}

	fun updateAnimation() {
		if (!attachedToWindow || screenState != SCREEN_STATE_ON || visibility != VISIBLE ||
			windowVisibility != VISIBLE || width <= 0 || height <= 0
		) {
			// A state that is not animated makes stopping a no-op, so it happens once per run.
			if (gifState == null || !gifState!!.isAnimated) return
			Logging.logger.debug("stop")
			gifState!!.isAnimated = false
			if (gifState!!.drawable is ShadowedDrawable) {
				(gifState!!.drawable as ShadowedDrawable?)?.stop()
			} else {
				val target: Drawable? = gifState!!.drawable
				if (target is AnimatedImageDrawable) {
					target.stop()
				}
			}
			return
		}

		// An already animating state skips the start here but still gets a redraw request below.
		if (gifState != null && !gifState!!.isAnimated) {
			Logging.logger.debug("start")
			gifState!!.isAnimated = true
			gifState!!.startAnimation()
		}

		// Start to draw for startAnimation().
		postInvalidateOnAnimation()
	}

	companion object {
	}
}
