package host

import android.app.Activity
import android.app.Application
import app.dispatch3.DispatchRunnable
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstanceImpl
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JSExceptionHandler
import com.facebook.react.bridge.JavaScriptExecutor
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.interfaces.DevSupportManager
import loading.ContextInitParams

/**
 * The bridge-mode React instance: creates the React context on its own thread from the latest
 * [ContextInitParams] and follows the host activity's lifecycle.
 */
class ReactInstanceController(
    private val application: Application,
    val devSupportManager: DevSupportManager,
    @JvmField var javaScriptExecutorFactory: JavaScriptExecutorFactory?,
    val exceptionHandler: JSExceptionHandler,
) {
    @JvmField var currentActivity: Activity? = null

    @Volatile
    @JvmField var contextCreationThread: Thread? = null

    /** The params a creation waits for while another creation runs; only the latest is kept. */
    @Volatile
    @JvmField var pendingInitParams: ContextInitParams? = null
    var pendingInit: ContextInitParams?
        get() = pendingInitParams
        set(value) {
            pendingInitParams = value
        }

    /** Boxed flag, also the lock creation waits on while a teardown runs. */
    @JvmField var destroying: Any = false

    @Volatile
    @JvmField var initializing = false

    @JvmField var lifecycleState: LifecycleState = LifecycleState.BEFORE_CREATE

    private var currentReactContext: ReactContext? = null

    fun getCurrentReactContext(): ReactContext? = currentReactContext

    /** Starts creating the React context from [params] on a new thread. */
    fun startContextCreation(params: ContextInitParams) {
        val thread = Thread(null, DispatchRunnable(17, this, params), "create_react_context")
        contextCreationThread = thread
        thread.start()
    }

    /** Builds a context whose instance runs [executor] and loads the bundle through [loader]. */
    fun createContext(executor: JavaScriptExecutor, loader: JSBundleLoader): BridgeReactContext {
        val context = BridgeReactContext(application)
        val instance = CatalystInstanceImpl.Builder()
            .setReactQueueConfigurationSpec(ReactQueueConfigurationSpec.createDefault())
            .setJSExecutor(executor)
            .setRegistry(NativeModuleRegistry(context, HashMap()))
            .setJSBundleLoader(loader)
            .setJSExceptionHandler(exceptionHandler)
            .build()
        context.initializeWithInstance(instance)
        instance.runJSBundle()
        return context
    }

    /** Makes [context] the current one once its instance has run the bundle. */
    fun setupContext(context: BridgeReactContext) {
        currentReactContext = context
        contextCreationThread = null
        initializing = false
        if (currentActivity != null && lifecycleState == LifecycleState.RESUMED) {
            moveToResumed(true)
        }
    }

    fun moveToResumed(force: Boolean) {
        val context = currentReactContext
        if (context != null && (force || lifecycleState != LifecycleState.RESUMED)) {
            context.onHostResume(currentActivity)
        }
        lifecycleState = LifecycleState.RESUMED
    }

    companion object {
        const val TAG = "ReactNative"
    }
}
