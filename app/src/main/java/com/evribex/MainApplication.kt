/*
 * Starts the application by loading native libraries, overriding React Native feature flags by
 * release level and initialising the SDK. It also builds the process-wide React host on request.
 * SoLoader has to finish in onCreate before other native code runs. The host is created lazily on
 * the first a() call and cached in ReactHostSingleton, so every later caller gets the same
 * instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.evribex

import android.app.Application
import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.JSCInstance
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import f3.m_2
import j8.a_2
import java.io.IOException
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import reactinit.ReactHostSingleton
import com.facebook.react.defaults.DefaultSoLoader
import app.sdk.SdkManager as MinevelSdk
import webview.WebViewHolder

class MainApplication : Application(), m_2 {

  override val reactNativeHost: a_2 = a_2(this)

  override fun onCreate() {
    super.onCreate()
    try {
      // An IOException here is rethrown unchecked, so the app fails at startup rather than running
      // without its native libraries.
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      throw RuntimeException(e)
    }



    // The loader is chosen by enum ordinal, so reordering the release level's constants changes
    // which loader gets installed.
    val bootModeIndex: Int = DefaultNewArchitectureEntryPoint.releaseLevel.ordinal

    // Ordinal 0 installs the experimental overrides, 1 the canary ones and 2 the stable ones. Any
    // other ordinal throws, so a new constant needs its own branch here.
    when (bootModeIndex) {
      0 -> ReactNativeFeatureFlags.override(ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android())
      1 -> ReactNativeFeatureFlags.override(ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android())
      2 -> ReactNativeFeatureFlags.override(ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android(true, true, true))
      else -> throw NoWhenBranchMatchedException()
    }
    DefaultSoLoader.maybeLoadSoLibrary()

    MinevelSdk.holder.init(this)
  }

  override fun a(): ReactHostImpl {
    return getDefaultReactHostFixed(applicationContext, reactNativeHost)
  }

  fun getDefaultReactHostFixed(context: Context, reactNativeHost: a_2?): ReactHostImpl {
    // The condition compares two different constants and is always false, so Hermes is always the
    // runtime.
    val jsRuntimeFactory: JSRuntimeFactory =
      if (java.lang.Boolean.TRUE == java.lang.Boolean.FALSE) JSCInstance() else HermesInstance(false)
    return getDefaultReactHost(context, reactNativeHost, jsRuntimeFactory)
  }

  fun getDefaultReactHost(context: Context, reactNativeHost: a_2?, jsRuntimeFactory: JSRuntimeFactory): ReactHostImpl {
    // A null host also fails this check and ends in the IllegalArgumentException.
    if (reactNativeHost is a_2) {
      val packages = reactNativeHost.b()

      val exceptionHandler = WebViewHolder(5)
      // Only the first call builds a host. Later calls skip this block and return the cached
      // instance, ignoring the context, packages and runtime factory they pass.
      if (ReactHostSingleton.instance === null) {
        // The bundle is read from the APK assets with synchronous loading.
        val jsBundleLoader = JSBundleLoader.createAssetLoader(
          context,
          "assets://" + "index.android.bundle",
          true
        )
        val reactHostDelegate = DefaultReactHostDelegate(
          jsMainModulePath = "index",
          jsBundleLoader = jsBundleLoader,
          reactPackages = packages,
          jsRuntimeFactory = jsRuntimeFactory,
          exceptionHandler = exceptionHandler,
          turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder()
        )

        val componentFactory = ComponentFactory()
        // Components are registered on the factory before the factory is handed to the host.
        DefaultComponentsRegistry.register(componentFactory)
        ReactHostSingleton.instance = ReactHostImpl(context, reactHostDelegate, componentFactory, true, false)

      }

      return ReactHostSingleton.instance as ReactHostImpl
    } else {
      throw IllegalArgumentException("You can call getDefaultReactHost only with instances of DefaultReactNativeHost")
    }
  }
}
