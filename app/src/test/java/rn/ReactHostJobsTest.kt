/*
 * Checks the React Native wiring of the real application class. This covers the package list the
 * host hands out, the fifteen numbered module groups, the two turbo modules and their effect on an
 * activity, and the dev helper's root views and context recreation. Unlike the `SdkTest`
 * subclasses, it runs on the manifest's own application, so the SDK job the app start queued is
 * cancelled before each test. The dev-helper test swaps in a throwing JS executor factory and a
 * proxy dev-support manager. This lets context creation run to the JS engine and fail into a
 * collecting handler.
 */
package rn

import android.app.Activity
import android.view.WindowManager
import app.modules.NativeModulePackage
import app.reactnative.ReactHostBridge
import app.sdk.SdkManager
import com.BV.LinearGradient.LinearGradientManager
import com.evribex.MainActivity
import com.evribex.MainApplication
import com.evribex.turboModules.NativeGestureNavigationModule
import com.evribex.turboModules.NativeSoftInputModeModule
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JSExceptionHandler
import com.facebook.react.bridge.JavaScriptExecutor
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.shell.MainReactPackage
import host.ReactInstanceController
import host.RootView
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReactHostJobsTest {
    /**
     * The cast holds because this runner uses the manifest's application, not the plain
     * `Application` the `SdkTest` base configures.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val context = BridgeReactContext(app)

    /** The app start's configuration (backend from the manifest, absent here) is not what these jobs test. */
    @Before
    fun start() {
        SdkManager.INSTANCE.pendingJob?.cancel(null)
    }

    @Test
    fun theAppsHostHoldsReactNativesViewsEveryModuleGroupAndTheTurboModules() {
        // The list is checked by position: the main package comes first, and the package with the
        // turbo modules comes last.
        val packages = app.reactNativeHost.b()
        assertTrue(packages.first() is MainReactPackage)
        // Exactly fifteen module groups, numbered 0 through 14, each appearing once and in order.
        assertEquals((0..14).toList(), packages.filterIsInstance<NativeModulePackage>().map { it.storage })
        val turbo = packages.last().createNativeModules(context).map { it.name }
        assertEquals(listOf(NativeGestureNavigationModule.NAME, NativeSoftInputModeModule.NAME), turbo)
    }

    @Test
    fun eachGroupCreatesItsModulesAndTheDefaultGroupTheSdkModules() {
        // Groups 1 to 13 each create at least one module. Group 14 creates the three SDK modules,
        // and group 0 only a view manager.
        for (group in 1..13) {
            assertFalse("group $group", NativeModulePackage(group).createNativeModules(context).isEmpty())
        }
        assertEquals(listOf("Minevel", "Rmn", "MinevelWebView"), NativeModulePackage(14).createNativeModules(context).map { it.name })
        assertTrue(NativeModulePackage(0).createNativeModules(context).isEmpty())
        assertTrue(NativeModulePackage(0).createViewManagers(context).single() is LinearGradientManager)
        assertTrue(NativeModulePackage(5).createViewManagers(context).isEmpty())
    }

    @Test
    fun turboModulesSetTheSwipeFlagAndTheWindowsSoftInputMode() {
        val modules = app.reactNativeHost.b().last().createNativeModules(context)
        // while JS has swipe handling off, the launcher does not handle back
        val swipe = modules[0] as NativeGestureNavigationModule
        // `setup()` takes the activity through create, start and resume, so back presses act on a
        // live activity.
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        swipe.setDisableHandleSwipe(true)
        launcher.onBackPressed()
        assertFalse(launcher.isFinishing)
        swipe.setDisableHandleSwipe(false)
        launcher.onBackPressed()
        assertTrue(launcher.isFinishing)

        val softInput = modules[1] as NativeSoftInputModeModule
        // no activity yet: the request is dropped
        softInput.setSoftInputMode("adjustNothing")
        idleMain()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Gives the context a current activity, which the soft-input module needs before a request
        // takes effect.
        context.onHostResume(activity)
        softInput.setSoftInputMode("adjustNothing")
        idleMain()
        // Masking with `0xf0` keeps only the adjust bits of `softInputMode` and drops the state
        // bits, so only the mode set here is compared.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, activity.window.attributes.softInputMode and 0xf0)
        // any other mode, misspelled ones too, is adjust-resize
        softInput.setSoftInputMode("adjustPann")
        idleMain()
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.window.attributes.softInputMode and 0xf0)
    }

    @Test
    fun devHelperMakesRootViewsAndRecreatesTheContextFromTheDevServersBundle() {
        val failures = mutableListOf<Exception>()
        val factory = object : JavaScriptExecutorFactory {
            // Every attempt to build the JS engine throws, so context creation stops there and
            // reports to the exception handler.
            override fun create(): JavaScriptExecutor = throw IllegalStateException("no JS engine on this machine")
            override fun startSamplingProfiler() {}
            override fun stopSamplingProfiler(filename: String) {}
        }
        // Answers only the bundle source URL and the downloaded bundle path, and every other
        // method gets `null`.
        val devSupport = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DevSupportManager::class.java)) { _, method, _ ->
            when (method.name) {
                "getSourceUrl" -> "http://127.0.0.1:8081/index.bundle"
                "getDownloadedJSBundleFile" -> File(app.cacheDir, "ReactNativeDevBundle.js").path
                else -> null
            }
        } as DevSupportManager
        val controller = ReactInstanceController(app, devSupport, factory, object : JSExceptionHandler {
            override fun handleException(e: Exception) {
                failures.add(e)
            }
        })
        val helper = ReactHostBridge(controller)

        // Without a current activity, no root view is created.
        assertNull(helper.createRootView("Evribex"))
        controller.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = helper.createRootView("Evribex")
        assertTrue(root is RootView)
        helper.destroyRootView(root)
        assertSame(factory, helper.javaScriptExecutorFactory)

        // creation runs on its own thread up to the JS engine, whose failure goes to the handler
        helper.onJSBundleLoadedFromServer()
        // Waits at most ten seconds for the creation thread to end before the handler's failures
        // are read.
        controller.contextCreationThread!!.join(10_000)
        assertEquals("no JS engine on this machine", failures.single().message)
        // The pending params are cleared once creation has consumed them.
        assertNull(controller.pendingInitParams)

        // while a creation runs, a new bundle only replaces the pending params
        controller.contextCreationThread = Thread.currentThread()
        helper.onJSBundleLoadedFromServer()
        assertNotNull(controller.pendingInitParams!!.bundleLoader)
        assertSame(factory, controller.pendingInitParams!!.executorFactory)

        // no React context: toggling the inspector is only logged
        helper.toggleElementInspector()
        assertNull(controller.getCurrentReactContext())
    }
}
