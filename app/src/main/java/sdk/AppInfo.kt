package sdk

import app.sdk.SdkManager
import java.util.UUID

/** The running app as the SDK reports it: a per-process session id and the app's version and target SDK. */
object AppInfo {
    var sessionId: String = UUID.randomUUID().toString()

    private val packageInfo
        get() = SdkManager.INSTANCE.getContext()?.let { it.packageManager.getPackageInfo(it.packageName, 0) }

    val appVersion: String? get() = packageInfo?.versionName

    val targetSdkVersion: Int get() = SdkManager.INSTANCE.getContext()?.applicationInfo?.targetSdkVersion ?: 0
}
