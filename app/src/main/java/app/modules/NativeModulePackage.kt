package app.modules

import android.support.v4.media.session.a_2
import android.util.Log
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
import com.reactnativecommunity.cookies.CookieManagerModule
import com.reactnativecommunity.netinfo.NetInfoModule
import com.reactnativerestart.RestartModule
import com.sparkfabrik.rnidfaaaid.ReactNativeIdfaAaidModule
import reactbridge.ModulePackage
import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsModule
import io.invertase.firebase.app.ReactNativeFirebaseAppModule
import io.invertase.firebase.appcheck.ReactNativeFirebaseAppCheckModule
import io.invertase.firebase.config.ReactNativeFirebaseConfigModule
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsModule
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingModule
import io.invertase.firebase.utils.ReactNativeFirebaseUtilsModule
import java.util.Arrays
import java.util.Collections

/**
 * storage selects which module group this package supplies. Values outside 0..13 fall through to
 * the three Minevel modules.
 */
class NativeModulePackage(val storage: Int) : ModulePackage {

    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule?> {
        when (storage) {
            0 -> return Collections.emptyList()
            1 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.add(ReactNativeFirebaseAnalyticsModule(context))
                return moduleList
            }
            2 -> {
                // The application context is stored only on the first call. Later calls keep the
                // first value.
                if (a_2.a == null) {
                    val ctx = context.applicationContext
                    Log.d("ReactNativeFirebaseApp", "received application context.")
                    a_2.a = ctx
                }
                val moduleList = ArrayList<NativeModule>()
                moduleList.add(ReactNativeFirebaseAppModule(context))
                moduleList.add(ReactNativeFirebaseUtilsModule(context))
                return moduleList
            }
            3 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.add(ReactNativeFirebaseConfigModule(context))
                return moduleList
            }
            4 -> {
                val moduleList = ArrayList<NativeModule>()
                moduleList.add(ReactNativeFirebaseCrashlyticsModule(context))
                return moduleList
            }
            5 -> {
                val moduleList = ArrayList<NativeModule>()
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
                moduleList.add(CookieManagerModule(context))
                return moduleList
            }
            9 -> return Arrays.asList<NativeModule>(
                NetInfoModule(context)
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
                moduleList.add(ReactNativeFirebaseMessagingModule(context))
                return moduleList
            }
            13 -> return java.util.Arrays.asList<NativeModule>(
                ReactNativeIdfaAaidModule(context)
            )
        }
        // This default group is returned for every storage value not matched above, including
        // negatives.
        val list = ArrayList<NativeModule>()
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
            0 -> return Collections.singletonList(LinearGradientManager() as ViewManager<View, ReactShadowNode<*>>)
            1, 2, 3, 4, 5, 6, 7, 9, 11, 12 -> return Collections.emptyList()
            8 -> return Arrays.asList<ViewManager<View, ReactShadowNode<*>>>()
            // This empty list is mutable, while the lists from Collections.emptyList and emptyList
            // are read-only.
            10 -> return mutableListOf()
            13 -> return emptyList()
        }
        return Collections.emptyList()
    }
}
