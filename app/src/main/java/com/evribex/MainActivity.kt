package com.evribex

import com.evribex.turboModules.NativeGestureNavigationModule
import com.facebook.react.ReactActivity

/** The launcher: shows the app's JS component. While JS has turned swipe handling off, back is not handled. */
class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "Evribex"

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (!NativeGestureNavigationModule._disableHandleSwipe) super.onBackPressed()
  }
}
