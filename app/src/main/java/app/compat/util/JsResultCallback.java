/*
 * Logs the string result of a WebView JavaScript evaluation, skipping null and the literal text
 * null.
 */
package app.compat.util;

import android.webkit.ValueCallback;

import logging.SdkLogger;

public final class JsResultCallback implements ValueCallback<String> {
   @Override
   public final void onReceiveValue(String result) {
      if (result != null && !"null".equals(result)) {
         SdkLogger.LogWriter.log("Javascript evaluation result: %s", result);
      }

   }
}
