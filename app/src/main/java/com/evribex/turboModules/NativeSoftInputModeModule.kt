/*
 * Lets JavaScript change the soft keyboard adjust mode of the current activity. The module posts
 * the change to the main thread, where the companion maps the mode string to a window flag.
 */
package com.evribex.turboModules

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.evribex.NativeSoftInputModeSpec

class NativeSoftInputModeModule(reactContext: ReactApplicationContext) :
  NativeSoftInputModeSpec(reactContext) {

  companion object {
    const val NAME = "NativeSoftInputMode"

    fun applySoftInputMode(activity: Activity, mode: String) {

      setSoftInputModeLambda(mode, activity);
    }

    private fun setSoftInputModeLambda(mode: String, activity: Activity) {
      // Only "adjustNothing" is matched; any other string, such as "adjustPan", falls back to
      // resize.
      when (mode) {
        "adjustNothing" -> activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // Add more cases if needed
        else -> activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
      }
    }
  }

  override fun getName(): String {
    return NAME
  }

  override fun setSoftInputMode(mode: String) {
    val activity = getCurrentActivity()
    val handler = Handler(Looper.getMainLooper())
    // With no current activity, the request is dropped without an error.
    if (activity !== null) {
      handler.post { applySoftInputMode(activity, mode) }
    }
  }
}
