/*
 * WebView that shows in-app page content. Through WebViewJsBridge, the page reports its element
 * rectangles and window size. When hasOverlay is false, onTouchEvent uses these so that only
 * touches on those elements reach the page. Page events become tasks posted through ThreadUtils,
 * and repeated window-size requests collapse into one run of windowSizeTask. Teardown goes through
 * arrangeDestroy, which posts one CloseTask.
 */
package app.inapp

import android.content.MutableContextWrapper
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import android.webkit.WebView
import app.bridge2.RecommendationBridge
import model.Campaign
import app.compat.util.CampaignError
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import logging.SdkLogger
import app.task.CloseTask
import threading.ThreadUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OverlayWebView(context:MutableContextWrapper):WebView(context, null, 0) {
   /**
    * Page element rectangles, in page window units and keyed by id, filled by ElementRectTask;
    * insertion order decides which rect the hit test checks first.
    */
   val elementRects = LinkedHashMap<String, RectF>()
   /**
    * When true, every size change runs getWindowSize again.
    */
   var windowSizeOnResize = false
   /**
    * Page window size set by WindowSizeTask; onTouchEvent divides the rects by it, so it must use
    * the units the page reports.
    */
   var windowWidth = 0
   var windowHeight = 0
   /**
    * Whether the current gesture began on an element; it is set on ACTION_DOWN and cleared on
    * ACTION_UP or ACTION_CANCEL.
    */
   var touchEnabled = false
   var extras:LinkedHashMap<String, String>? = null
   internal var url:String? = null
   internal var uri:Uri? = null
   internal var hasOverlay = false
   var callback:InAppCallback? = null
   internal var notificationId = 0L
   internal var inAppContent:Campaign? = null
   var destroyed = false
   /** Why the page was closed, when it failed. */
   var stateHolder:CampaignError? = null

   val windowSizeTask = WebViewTask(this, 0)
   val pendingTask = WebViewTask(this, 1)

   init {
      SdkLogger.log("init: %s", this)
      setBackgroundColor(Color.TRANSPARENT)
      clearCache(true)
      val settings = settings

      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.setSupportZoom(false)
      settings.builtInZoomControls = false
      settings.displayZoomControls = false

      // The page calls these bridges through the JavaScript globals "Android" and "MinevelSdk".
      addJavascriptInterface(WebViewJsBridge(this), "Android")
      addJavascriptInterface(RecommendationBridge(this), "MinevelSdk")

      this.webViewClient = ContentWebViewClient(this, context, 0)
      webChromeClient = FullscreenChromeClient(this)
   }

   /**
    * Performs the actual WebView destroy, which the destroy() override never calls; any throwable
    * is logged, not rethrown.
    */
   fun destroyInternal() {
      try {
         SdkLogger.log("destroy: %s", this)
         super.destroy()
      }catch(throwable:Throwable) {
         SdkLogger.logThrowable(throwable, "destroy failed: %s", this)
      }
   }

   fun handleChangeView(event: JSONObject) {
      SdkLogger.log("giosg change view: %s", event)
      getWindowSize()

      if (callback != null) {
         ThreadUtils.post(WebViewTask(this, 4))
      }
   }

   fun handleFormData(event: JSONObject) {
      SdkLogger.log("giosg form: %s", event)

      val current = Calendar.getInstance().time
      // Produces ISO 8601 with milliseconds and zone offset; Locale.US keeps the digits ASCII on
      // every device locale.
      val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
      val currentTime = simpleDateFormat.format(current)

      SdkCoordinator.getInstance(context).setProfileValue(currentTime, "qg_lead_gen_datetime")
      SdkCoordinator.getInstance(context).setProfileValue(notificationId, "qg_lead_gen_notification_id")
      SdkUtils.setLastClickNotification(context, notificationId)

      val params = mapOf("leadType" to "creativeStudio")
      logEvent("qg_inapp_lead_gen", params)
   }

   fun handleStart(event: JSONObject) {
      SdkLogger.log("giosg start: %s", event)

      // Cancels any queued pendingTask run before the window size is refreshed.
      ThreadUtils.removeCallbacks(pendingTask)
      getWindowSize()

      val callback = callback

      if(callback!=null) {
         ThreadUtils.post(WebViewTask(this, 2))
      }
   }

   private fun getWindowSize() {
      // Removing before posting folds repeated calls into a single pending windowSizeTask run.
      ThreadUtils.removeCallbacks(windowSizeTask)
      ThreadUtils.post(windowSizeTask)
   }

   fun logEvent(name:String, attributes:Map<String, String>?) {
      try {
         val coordinator = SdkCoordinator.getInstance(context)
         val attrsJson = JSONObject()

         // notificationId is put first, so an attribute with the same key replaces it. The
         // lead-gen call, for example, sends {"notificationId": id, "leadType": "creativeStudio"}.
         attrsJson.put("notificationId", notificationId)

         if(attributes!=null) {
            for(entry in attributes) {
               attrsJson.put(entry.key, entry.value)
            }
         }
         coordinator.trackEvent(name, attrsJson)
      }catch(throwable:Throwable) {
         SdkLogger.logThrowable(throwable, "log event failed: %s, %s", name, attributes)
      }
   }

   fun arrangeDestroy(async:Boolean) {
      // Cancelled even when already destroyed, so no queued size or pending run outlives the
      // teardown.
      ThreadUtils.removeCallbacks(windowSizeTask)
      ThreadUtils.removeCallbacks(pendingTask)

      if(!destroyed) {
         SdkLogger.log("arrange destroy: %b, %s", async, this)
         destroyed = true

         ThreadUtils.post(CloseTask(async, this, 4))
      }else{
         SdkLogger.log("destroy but already destroyed: %s", this)
      }
   }

   /**
    * Outside destroy calls are deferred through arrangeDestroy with async true; only
    * destroyInternal reaches the base destroy.
    */
   override fun destroy() {
      arrangeDestroy(true)
   }

   override fun onDetachedFromWindow() {
      super.onDetachedFromWindow()

      SdkLogger.log("detached: %s, %s", context, this)

      if(context !is MutableContextWrapper)
         return

      // On detach, the wrapper is rebased onto the application context; OverlayAnimationTask
      // restores the overlay's context once the overlay is attached again.
      val baseContext = context.applicationContext
      (context as MutableContextWrapper).baseContext = baseContext
   }

   override fun onDraw(canvas:Canvas) {
      super.onDraw(canvas)
   }

   override fun onSizeChanged(width:Int, height:Int, oldWidth:Int, oldHeight:Int) {
      super.onSizeChanged(width, height, oldWidth, oldHeight)
      SdkLogger.log("onSizeChanged: %dx%d, %b", width, height, windowSizeOnResize)

      if(windowSizeOnResize) {
         getWindowSize()
      }
   }

   // Without an overlay, only touches that start inside a reported element rect reach the page.
   override fun onTouchEvent(event:MotionEvent?):Boolean {
      if(!hasOverlay) {
         @Suppress("KotlinConstantConditions")
         when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
               // The touch is scaled by the view size and the rects by the page window size, so
               // both lie in 0..1. In a 1000 px wide view, x 250 gives 0.25, the same as a rect
               // left of 100 in a 400 wide window.
               val nx = event!!.x / width
               val ny = event.y / height
               var result = false

               for(rect in elementRects.values) {
                  val left = rect.left / windowWidth
                  val top = rect.top / windowHeight
                  val right = rect.right / windowWidth
                  val bottom = rect.bottom / windowHeight

                  if(left<=nx && nx<=right && top<=ny && ny<=bottom) {
                     result = true
                     SdkLogger.log("touch: %.2f, %.2f, [%.2f,%.2f,%.2f,%.2f], %.2fx%.2f, %dx%d", nx, ny, left, top, right, bottom, event.x, event.y, width, height)
                     break
                  }
               }

               if(!result) {
                  SdkLogger.log("touch (ignore): %.2f, %.2f, %.2fx%.2f, %dx%d", nx, ny, event.x, event.y, width, height)
               }

               touchEnabled = result
            }
            // The end of a gesture that began on an element is passed on and the flag is reset;
            // otherwise it falls through and returns false.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if(touchEnabled) {
               touchEnabled = false
               return super.onTouchEvent(event)
            }
         }

         return if(touchEnabled) {
            super.onTouchEvent(event)
         }else{
            false
         }
      }else{
         return super.onTouchEvent(event)
      }
   }

   companion object {
      val ACTIONS = arrayOf("opentab", "redirect", "get", "post")
   }
}
