/*
 * Image view for an in-app close button whose image is set only when setDrawable is called. That
 * call loads the shadowed or plain close resource and wraps its bitmap in a CircleImageDrawable
 * sized by the close-button dimension.
 */
package com.minevel.aiqua.sdk.inapp.ui

import androidx.core.content.ContextCompat as ColorResources
import app.inapp.CircleImageDrawable
import com.minevel.aiqua.sdk.R
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class CloseButton : AppCompatImageView {
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	fun setDrawable(hasShadow: Boolean) {
		val imageSize = context.resources.getDimension(R.dimen.inapp_close_button_size)

		val closeSrcId = if (hasShadow) R.drawable.btn_close_inapp_elevated else R.drawable.btn_close_inapp_plain
		val srcImage: Drawable? = ColorResources.getDrawable(getContext(), closeSrcId)

		// The resource must load as a BitmapDrawable for this cast to succeed, and toInt truncates
		// the dimension to whole pixels.
		val dst = CircleImageDrawable(getContext(), (srcImage as BitmapDrawable).bitmap, imageSize.toInt(), hasShadow)
		setImageDrawable(dst)
	}
}
