package com.evribex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/** The TurboModule spec of "NativeSoftInputMode": the methods JS may call. */
abstract class NativeSoftInputModeSpec(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), TurboModule {

  @ReactMethod
  abstract fun setSoftInputMode(mode: String)
}
