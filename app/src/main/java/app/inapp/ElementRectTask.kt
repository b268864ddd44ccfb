/*
 * Updates the WebView's hit-test map by element id. An add stores left/top plus the size, so (10,
 * 20) with 100x50 gives RectF(10, 20, 110, 70), and a repeated id replaces the old rect. A remove
 * ignores the coordinates.
 */
package app.inapp

import android.graphics.RectF
import logging.SdkLogger

class ElementRectTask
   constructor(
      val add:Boolean,
      val id:String,
      val left:Float,
      val top:Float,
      val width:Int,
      val height:Int,
      val webView:OverlayWebView
   ):Runnable {
   override fun run() {
      if(add) {
         SdkLogger.log("element (add): %s, (%f, %f), %dx%d", id, left, top, width, height)
         webView.elementRects[id] = RectF(left, top, left + width, top + height)
      }else{
         SdkLogger.log("element (remove): %s, (%f, %f), %dx%d", id, left, top, width, height)
         webView.elementRects.remove(id)
      }
   }
}
