package sdkcore

import android.content.Context

/** The application context, once the SDK has been handed one. */
object AppContext {
    @JvmStatic
    var context: Context? = null

    @JvmStatic
    fun applicationContext(): Context = checkNotNull(context) { "The SDK has no application context yet" }
}
