/*
 * Delivers a width and height to one of two targets. Each public constructor fixes kind to match
 * its target, so the cast in run always holds: an OverlayWebView gets windowWidth and windowHeight
 * for its touch test, and a WindowsInsetsManager gets them through b.
 */
package app.inapp

import logging.SdkLogger
import com.swmansion.reanimated.keyboard.WindowsInsetsManager

class WindowSizeTask
   private constructor(val kind:Int, val width:Int, val height:Int, val target:Any):Runnable {
   constructor(width:Int, height:Int, webView:OverlayWebView):this(0, width, height, webView)
   constructor(windowInsetsManager:WindowsInsetsManager, width:Int, height:Int):this(1, width, height, windowInsetsManager)

   override fun run() {
      if(kind==0) {
         val webView = target as OverlayWebView
         SdkLogger.log("window size: %dx%d", width, height)
         webView.windowWidth = width
         webView.windowHeight = height
      }else{
         WindowsInsetsManager.b(target as WindowsInsetsManager, width, height)
      }
   }
}
