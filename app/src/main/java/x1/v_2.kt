package x1

import android.content.Context
import android.content.pm.PackageManager
import app.sdk.SdkManager
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The app-events settings: context, application id, executor and the feature flags. */
object v_2 {
    @JvmField
    var l = false

    @JvmField
    var m = false

    @JvmField
    var n = false

    @JvmField
    var q = "facebook.com"

    private val executor: Executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun a(): Context = SdkManager.INSTANCE.getContext()!!

    /** The application id from the manifest meta-data `com.facebook.sdk.ApplicationId`. */
    @JvmStatic
    fun b(): String {
        val context = a()
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("com.facebook.sdk.ApplicationId") ?: ""
    }

    @JvmStatic
    fun d(): Executor = executor
}
