/*
 * Configures the React Native host. getPackages builds the list of packages React Native takes its
 * modules and view managers from, and the other overrides set the JS entry module, turn developer
 * support off and enable the new architecture and Hermes.
 */
package j8

import android.app.Application
import android.view.View
import app.modules.NativeModulePackage
import com.evribex.turboModules.NativeGestureNavigationModule
import com.evribex.turboModules.NativeSoftInputModeModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * The app's React Native host: React Native's own views, every module group of
 * [NativeModulePackage] (0..13, and 14 for the Minevel modules) and the app's two TurboModules.
 */
class a_2(application: Application) : DefaultReactNativeHost(application) {

  /**
   * Reads the packages property, which calls getPackages, so each call builds a new list of new
   * package objects.
   */
  fun b(): List<ReactPackage> = packages

  override fun getPackages(): List<ReactPackage> {
    val packages = ArrayList<ReactPackage>()
    packages.add(MainReactPackage())
    // The range is inclusive, so fifteen groups are added, 0 through 14.
    for (group in 0..14) {
      packages.add(NativeModulePackage(group))
    }
    // This package adds only the two TurboModules and supplies no view managers.
    packages.add(object : ReactPackage {
      override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NativeGestureNavigationModule(reactContext), NativeSoftInputModeModule(reactContext))

      override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
        emptyList()
    })
    return packages
  }

  override fun getJSMainModuleName(): String = "index"

  override fun getUseDeveloperSupport(): Boolean = false

  override val isNewArchEnabled: Boolean = true

  override val isHermesEnabled: Boolean? = true
}
