/*
 * Methods the page calls from JavaScript. Each one posts a task through ThreadUtils or hands the
 * event to an OverlayWebView handler, so view fields are changed by the posted tasks rather than
 * on the calling thread.
 */
package app.inapp

import android.webkit.JavascriptInterface
import logging.SdkLogger
import tasks.ClickTask
import threading.ThreadUtils
import org.json.JSONObject

class WebViewJsBridge(val webView:OverlayWebView) {
   @JavascriptInterface
   fun onElementLayoutChanged(id:String, add:Boolean, left:Float, top:Float, width:Int, height:Int) {
      ThreadUtils.post(ElementRectTask(add, id, left, top, width, height, webView))
   }

   @JavascriptInterface
   fun onGiosgInteractionEvent(eventString:String) {
      try {
         val event = JSONObject(eventString)
         val interactionId = event.optString("interactionId")

         // Events for another interaction are dropped. optString gives "" for a missing id, never
         // null, so with no campaign or no interaction every event is dropped.
         if(interactionId!=webView.inAppContent?.giosgInteraction?.interactionId) {
            SdkLogger.log("giosg event but invalid id: %s, %s", interactionId, webView.inAppContent?.giosgInteraction)
            return
         }

         val type = event.optString("type")

         // Unknown types are only logged, and any parse or handler exception is logged and
         // swallowed.
         when(type) {
            "interactiondesigner:ready" -> {
               SdkLogger.log("giosg ready: %s", event)
               ThreadUtils.post(WebViewTask(webView, 3))
            }
            "interactiondesigner:start" -> {
               webView.handleStart(event)
            }
            "interactiondesigner:click" -> {
               ThreadUtils.post(ClickTask(23, event, webView))
            }
            "interactiondesigner:exit" -> {
               SdkLogger.log("giosg exit: %s", event)
               ThreadUtils.post(WebViewTask(webView, 6))
            }
            "interactiondesigner:changeview" -> {
               webView.handleChangeView(event)
            }
            "interactiondesigner:formdata" -> {
               webView.handleFormData(event)
            }
            else -> {
               SdkLogger.log("giosg event: %s", eventString)
            }
         }
      }catch(throwable:Throwable) {
         SdkLogger.logThrowable(throwable, "handle giosg event failed: %s", eventString)
      }
   }

   @JavascriptInterface
   fun onWindowSize(width:Int, height:Int) {
      // The size is stored by the posted WindowSizeTask, not here.
      ThreadUtils.post(WindowSizeTask(width, height, webView))
   }
}
