package bridge

import app.compat.util.SdkCoordinator
import app.sdk.SdkManager
import com.facebook.react.bridge.Promise
import com.minevel.rn.RNMinevelModule

/**
 * Main-thread work of the "Minevel" module. Kind 3 configures the SDK from JS: AIQUA starts with the
 * given app id and sender id as a React Native integration of [brand], then the SDK configures
 * itself (remote config, tracking, ads) with that app id; the promise resolves once both are
 * started and rejects with what either throws.
 */
class ConfigureTask(
    private val module: RNMinevelModule,
    private val appId: String,
    private val brand: String,
    private val senderId: String,
    private val promise: Promise,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            3 -> try {
                val application = module.application
                val sdk = SdkManager.INSTANCE
                if (sdk.application == null) {
                    sdk.application = application
                }
                SdkCoordinator.initializeSdk(application, appId, senderId, "react-native", brand)
                sdk.configure(
                    hashMapOf(
                        "com.minevel.app_id" to appId,
                        "aiq_sdk_sub_type" to "react-native",
                        "aiq_sdk_sub_version" to brand,
                    )
                )
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }
}
