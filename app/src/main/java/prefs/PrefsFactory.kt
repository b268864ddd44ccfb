package prefs

import android.content.Context
import android.content.SharedPreferences
import app.recovery.PreferenceRecoverer
import crypto.CryptoUtils
import encoding.PrefKeyEncoder
import javax.crypto.SecretKey

/** Opens the SDK's preference files. */
object PrefsFactory {
    const val MAIN_FILE = "com.minevel.sdk.prefs"

    /** Called once per process when the main file holds a user id that the key cannot read. */
    @JvmField
    var recoverer: PreferenceRecoverer? = null

    @Volatile
    private var checked = false

    @JvmStatic
    fun getPrefsWrapper(ctx: Context?, key: SecretKey): PrefsWrapper {
        val context = requireNotNull(ctx) { "no context for preferences" }
        val prefs = open(context, MAIN_FILE)
        if (!checked) {
            synchronized(this) {
                if (!checked) {
                    checked = true
                    val userId = prefs.getString(PrefKeyEncoder.encode("QG_USER_ID"), null)
                    if (userId != null && CryptoUtils.decrypt(userId, key) == null) {
                        recoverer?.recover(context, prefs)
                    }
                }
            }
        }
        return PrefsWrapper(prefs, key)
    }

    /** A named encrypted file. */
    @JvmStatic
    fun create(ctx: Context, name: String): PrefsWrapper = PrefsWrapper(open(ctx, name), CryptoUtils.deriveKey(ctx))

    /** A named plain file. */
    @JvmStatic
    fun open(ctx: Context, name: String): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
}
