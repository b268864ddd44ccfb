package emoji

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.emoji2.text.n_2

/** The emoji config: [b] loads its metadata. */
class EmojiConfigs(@JvmField val b: n_2) {
    companion object {
        /** A config for the system's emoji font provider, or null when the device has none. */
        @JvmStatic
        fun createDefault(context: Context): EmojiConfigs? {
            val providers = context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            val provider = providers.firstOrNull {
                val info = it.providerInfo
                info != null && info.applicationInfo != null && (info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            }?.providerInfo ?: return null
            return EmojiConfigs(n_2(provider))
        }
    }
}
