/*
 * Click handler for the overlay (kind 0) and, for any other kind, the close button. Both call
 * setExpanded(true), which is logged as a close, and only while the overlay is expanded.
 */
package app.inapp

import android.view.View
import logging.SdkLogger

class OverlayClickListener
   constructor(val overlay:InAppView, val kind:Int):View.OnClickListener {
   override fun onClick(view:View?) {
      when(kind) {
         0 -> {
            if (overlay.expanded) {
               SdkLogger.log("close (overlay clicked)")

               overlay.setExpanded(true)
            } else {
               SdkLogger.log("close (overlay clicked) but collapsed")
            }
         }
         else -> {
            if (overlay.expanded) {
               SdkLogger.log("close (close button clicked)")

               overlay.setExpanded(true)
            } else {
               SdkLogger.log("close (close button clicked) but collapsed")
            }
         }
      }
   }
}
