package app.cache

import android.content.Context

/** Kind 2 holds the application context that silent-push jobs are scheduled from. */
class SilentPushHandler(context: Context, @JvmField val kind: Int) {
    @JvmField
    val context: Context = context.applicationContext ?: context
}
