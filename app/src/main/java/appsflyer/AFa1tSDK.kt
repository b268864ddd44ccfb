package appsflyer

import android.content.Context
import android.content.Intent

/** The install-referrer receiver of the attribution SDK: keeps the referrer of the last intent it got. */
class AFa1tSDK {
    @Volatile
    var referrer: String? = null

    fun onReceive(context: Context, intent: Intent) {
        referrer = intent.getStringExtra("referrer") ?: referrer
    }

    companion object {
        @JvmStatic
        fun b(receiver: AFa1tSDK, context: Context, intent: Intent) = receiver.onReceive(context, intent)
    }
}
