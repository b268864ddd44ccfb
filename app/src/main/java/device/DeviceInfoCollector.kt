package device

import android.content.Context
import app.bridge.TaskBridge
import app.compat.util.SdkUtils
import app.permissions.PermissionChecker
import app.tracking.EventBatcher
import app.tracking.TrackingConfig
import org.json.JSONObject

/** Collects the user details the SDK sends, and stores the data-tracking config when it changes. */
class DeviceInfoCollector(private val context: Context, private val settings: PermissionChecker) {

    fun collect(): JSONObject? = SdkUtils.getUserDetails(context)

    fun onTrackingConfigChanged(config: TrackingConfig) {
        TaskBridge(context, null as EventBatcher?).saveTrackingConfig(config)
    }
}
