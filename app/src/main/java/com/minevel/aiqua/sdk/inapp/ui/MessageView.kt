package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** A badge's message bubble: the owner draws it as a TooltipDrawable of [text]. */
class MessageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    var text: String = ""
        private set

    fun setText(text: String) {
        this.text = text
    }
}
