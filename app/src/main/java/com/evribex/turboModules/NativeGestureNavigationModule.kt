/*
 * Gives JavaScript a native module named "NativeGestureNavigation" whose setter stores a flag in a
 * companion field. Native code can then read the latest value without holding a module instance.
 */
package com.evribex.turboModules

import com.facebook.react.bridge.ReactApplicationContext
import com.evribex.NativeGestureNavigationSpec

class NativeGestureNavigationModule(reactContext: ReactApplicationContext) :
  NativeGestureNavigationSpec(reactContext) {

  companion object {
    const val NAME = "NativeGestureNavigation"
    var _disableHandleSwipe = false //Default value set to false
  }

  override fun getName(): String {
    return NAME
  }

  override fun setDisableHandleSwipe(value: Boolean) {
    _disableHandleSwipe = value;
  }
}
