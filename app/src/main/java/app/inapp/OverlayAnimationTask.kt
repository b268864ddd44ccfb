/*
 * Runs one of four view updates on an InAppView, chosen by kind; any kind other than 0, 1 or 2
 * takes the last branch, which hides the close button and fades the backdrop out.
 */
package app.inapp

import android.content.MutableContextWrapper
import android.view.View
import app.compat.util.ViewActionTask
import threading.ThreadUtils

class OverlayAnimationTask
   constructor(val overlay:InAppView, val kind:Int):Runnable {
   override fun run() {
      when(kind) {
         0 -> {
            overlay.badge.visibility = View.VISIBLE

            // expanded is cleared first, and setExpanded then gets the embedded flag. When the
            // view is already collapsed nothing changes, but the listener action is still posted.
            if (overlay.expanded) {
               overlay.expanded = false
               overlay.setExpanded(overlay.embedded)
            }

            ThreadUtils.post(ViewActionTask(overlay.listener, 0))
         }
         1 -> {
            val reference = InAppView.cachedWebView
            val webView = reference?.get()

            // Counterpart of OverlayWebView.onDetachedFromWindow: while the overlay is attached,
            // this points the cached WebView's wrapper back at the overlay's context.
            if (overlay.isAttachedToWindow) {
               val context = webView?.context
               if(context is MutableContextWrapper) {
                  context.baseContext = overlay.context
               }
            }
         }
         2 -> {
            overlay.badge.visibility = View.GONE
            overlay.backdrop.animate()
               .setDuration(250).alpha(1f).start()
            if (overlay.campaign.showCloseButton) {
               overlay.closeButton.alpha = 0f
               overlay.closeButton.visibility = View.VISIBLE

               overlay.closeButton.animate().setDuration(250).alphaBy(1f)
            }
         }
         else -> {
            overlay.closeButton.visibility = View.GONE
            overlay.backdrop.animate()
               .setDuration(300).alpha(0f).start()
         }
      }
   }
}
