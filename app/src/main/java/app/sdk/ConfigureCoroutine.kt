package app.sdk

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import java.util.HashMap

/**
 * Builds the coroutine body that stores a copy of the overrides, runs the configuration
 * and clears the pending job afterwards.
 */
fun ConfigureCoroutine(
    params: HashMap<String, String>?,
    sdk: SdkManager,
    application: Application
): suspend CoroutineScope.() -> Unit = {
    SdkManager.defaultInstance.overrides = if (params != null) HashMap(params) else null
    SdkManager.configure(sdk, application)
    sdk.pendingJob = null
}
