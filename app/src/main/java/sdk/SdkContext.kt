package sdk

import android.content.Context
import app.sdk.SdkManager

/** The application context the SDK was started with. */
object SdkContext {
    @JvmStatic
    fun getApplicationContext(): Context = SdkManager.INSTANCE.getContext() ?: throw IllegalStateException("SDK not initialized")
}
