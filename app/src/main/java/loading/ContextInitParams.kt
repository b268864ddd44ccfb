package loading

import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory

/** What a React context is created from: the JS executor's factory and the bundle loader. */
class ContextInitParams(
    @JvmField val executorFactory: JavaScriptExecutorFactory?,
    @JvmField val bundleLoader: JSBundleLoader,
)
