/*
 * Runnable with two modes set by the constructor: showing the bundle's qgToast text as a long
 * toast, or evaluating a script in a bridge's WebView. source and target swap roles between the
 * modes.
 */
package app.compat.util;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import logging.SdkLogger;

public final class UiRunnable implements Runnable {
   public final int kind;
   public final Object source;
   public final Object target;

   public UiRunnable(JsBridge bridge, String script) {
      this.kind = 1;
      this.source = bridge;
      this.target = script;
   }

   public UiRunnable(Context context, Bundle bundle) {
      this.kind = 0;
      this.target = context;
      this.source = bundle;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         Toast.makeText((Context)this.target, ((Bundle)this.source).getString("qgToast"), Toast.LENGTH_LONG).show();
         return;
      default:
         WebView webView = ((JsBridge)this.source).webViewRef.get();
         // The WebView is held weakly; if it is gone, the script is dropped and only a log line is
         // written.
         if (webView == null) {
            SdkLogger.LogWriter.log("WebView does not existed");
         } else {
            webView.evaluateJavascript((String)this.target, new JsResultCallback());
         }

      }
   }
}
