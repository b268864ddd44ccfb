package app.inapp

import android.view.View

/** Consumes long presses, so a campaign page shows no text selection or context menu. */
class WebViewLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean = true
}
