package com.facebook.react.devsupport

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.facebook.react.R

internal class LogBoxDialog(context: Activity, private val reactRootView: View?) :
    Dialog(context, R.style.Theme_Catalyst_Fullscreen) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A null root view leaves the dialog without content, and no insets listener is installed.
        reactRootView?.also { setContentView(it) }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The black background fills the margin area left around the root view.
        window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))

        reactRootView?.also { reactRootView ->
            ViewCompat.setOnApplyWindowInsetsListener(reactRootView) { v, insets ->
                applyWindowInsetMargins(v, insets)
            }
        }
    }

    companion object {
        private fun applyWindowInsetMargins(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
            // We need to make sure we still consume insets that we're setting as margins here.
            val insets =
                    windowInsets.getInsets(647)
            // The root view's parent must give it FrameLayout params, or this cast throws
            // ClassCastException.
            val params = view.layoutParams as FrameLayout.LayoutParams
            params.setMargins(insets.left, insets.top, insets.right, insets.bottom)
            return WindowInsetsCompat.CONSUMED
        }
    }
}
