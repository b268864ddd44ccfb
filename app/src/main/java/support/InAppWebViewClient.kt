package support

import android.content.Context

object InAppWebViewClient {
    /** The app's label as the launcher shows it. */
    @JvmStatic
    fun appName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()
}
