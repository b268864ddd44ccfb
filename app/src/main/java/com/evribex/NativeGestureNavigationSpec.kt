package com.evribex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/** The TurboModule spec of "NativeGestureNavigation": the methods JS may call. */
abstract class NativeGestureNavigationSpec(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), TurboModule {

  @ReactMethod
  abstract fun setDisableHandleSwipe(value: Boolean)
}
