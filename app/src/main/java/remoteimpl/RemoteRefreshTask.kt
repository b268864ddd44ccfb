package remoteimpl

import android.content.Context
import app.compat.util.SdkUtils
import app.sdk.SdkManager

/** Kind 1: fetches the remote config again for the stored app id, past the cool-down. */
class RemoteRefreshTask(
    private val executor: RemoteModuleImpl.SerialExecutor,
    private val context: Context,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> {
                val appId = SdkUtils.getStringPreferenceWithDefault(context, "appId", "")
                if (appId.isNotEmpty()) {
                    SdkManager.INSTANCE.remoteConfigFetcher.fetch(context, appId, true, null, null)
                }
            }
        }
    }
}
