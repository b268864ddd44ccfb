package com.evribex

import com.facebook.react.ReactActivity

/** The launcher: shows the app's JS component. */
class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "Evribex"
}
