/*
 * Supplies React Native native modules and view managers for one group, chosen by the storage
 * value given at construction. Both createNativeModules and createViewManagers switch on that same
 * value, so one instance always pairs a module group with its view managers. Some branches build
 * modules directly from the context. Others ask a library package for its modules and copy them
 * into a new list. Storage 0 pairs no modules with the gradient view manager, while unmatched
 * values pair the three Minevel modules with no view managers.
 */
package app.modules

import android.view.View
import com.BV.LinearGradient.LinearGradientManager
import com.minevel.rn.RNMinevelModule
import com.minevel.rn.RNRmnModule
import com.minevel.rn.RNWebViewModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.ibits.react_native_in_app_review.AppReviewModule
import com.learnium.RNDeviceInfo.RNDeviceModule
import com.lugg.RNCConfig.RNCConfigModule
import com.reactnativecommunity.cookies.CookieManagerPackage
import com.reactnativecommunity.netinfo.NetInfoModuleImpl
import com.reactnativecommunity.netinfo.NetInfoPackage
import com.reactnativerestart.RestartModule
import com.sparkfabrik.rnidfaaaid.ReactNativeIdfaAaidModule
import com.facebook.react.ReactPackage as ModulePackage
import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsPackage
import io.invertase.firebase.app.ReactNativeFirebaseAppPackage
import io.invertase.firebase.appcheck.ReactNativeFirebaseAppCheckModule
import io.invertase.firebase.config.ReactNativeFirebaseConfigPackage
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsPackage
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage
import java.util.Arrays
import java.util.Collections

/**
 * storage selects which module group this package supplies. Values outside 0..13 fall through to
 * the three Minevel modules.
 */
class NativeModulePackage(val storage: Int) : ModulePackage {

    /**
     * Branches for 0..13 return from inside the when. Only a value matching none of them falls
     * through to the default list at the end. ArrayList branches hand the caller a mutable list.
     * The Arrays.asList branches give a fixed-size list, and branch 0 gives a read-only one.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
        when (storage) {
            // Storage 0 adds no modules, because its only contribution is the view manager from
            // createViewManagers.
            0 -> return Collections.emptyList()
            1 -> {
                val moduleList = ArrayList<NativeModule>()
                // The library package's modules are copied into a new list rather than its own
                // list being returned, so the caller may add to the result.
                moduleList.addAll(ReactNativeFirebaseAnalyticsPackage().createNativeModules(context))
                return moduleList
            }
            2 -> {
                // The library's package stores the application context on its first call and
                // supplies its app and utils modules.
                return ReactNativeFirebaseAppPackage().createNativeModules(context)
            }
            3 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.addAll(ReactNativeFirebaseConfigPackage().createNativeModules(context))
                return moduleList
            }
            4 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.addAll(ReactNativeFirebaseCrashlyticsPackage().createNativeModules(context))
                return moduleList
            }
            5 -> {
                val moduleList = ArrayList<NativeModule>()
                // Modules in this and the other single-module branches are constructed anew from
                // the context on every call.
                moduleList.add(AppReviewModule(context))
                return moduleList
            }
            6 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.add(RNDeviceModule(context))
                return moduleList
            }
            // Arrays.asList gives a fixed-size list, so callers cannot add to it.
            7 -> return Arrays.asList<NativeModule>(
                RNCConfigModule(context)
            )
            8 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.addAll(CookieManagerPackage().createNativeModules(context))
                return moduleList
            }
            // The !! throws NullPointerException if getModule returns null for NAME, so this
            // branch relies on the package knowing that name.
            9 -> return Arrays.asList<NativeModule>(
                NetInfoPackage().getModule(NetInfoModuleImpl.NAME, context)!!
            )
            10 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.add(RestartModule(context))
                return moduleList
            }
            11 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.add(ReactNativeFirebaseAppCheckModule(context))
                return moduleList
            }
            12 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.addAll(ReactNativeFirebaseMessagingPackage().createNativeModules(context))
                return moduleList
            }
            // As in branch 7, this is a fixed-size list holding one module.
            13 -> return java.util.Arrays.asList<NativeModule>(
                ReactNativeIdfaAaidModule(context)
            )
        }
        // This default group is returned for every storage value not matched above, including
        // negatives.
        val list = ArrayList<NativeModule>()
        // The three modules are listed in this order and are created anew on each call.
        list.add(RNMinevelModule(context))
        list.add(RNRmnModule(context))
        list.add(RNWebViewModule(context))
        return list
    }

    /**
     * Only storage 0 supplies a view manager. Every other value, including unmatched ones, gets an
     * empty list.
     */
    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        when (storage) {
            // Generics are erased at run time, so this unchecked cast does not check the manager's
            // type parameters.
            0 -> return Collections.singletonList(LinearGradientManager() as ViewManager<View, ReactShadowNode<*>>)
            // These values all get a read-only empty list.
            1, 2, 3, 4, 5, 6, 7, 9, 11, 12 -> return Collections.emptyList()
            // With no arguments this is an empty fixed-size list.
            8 -> return Arrays.asList<ViewManager<View, ReactShadowNode<*>>>()
            // This empty list is mutable, while the lists from Collections.emptyList and emptyList
            // are read-only.
            10 -> return mutableListOf()
            // Kotlin's emptyList is also read-only.
            13 -> return emptyList()
        }
        // Reached only for storage outside 0..13.
        return Collections.emptyList()
    }
}
