package androidx.emoji2.text

import android.content.pm.ProviderInfo
import java.util.concurrent.Executor
import loader.LoadCallback

/**
 * Loads emoji metadata from the font [provider] on the executor [f], which is set under the lock
 * [d]; the callback gets the provider's authority.
 */
class n_2(private val provider: ProviderInfo) {
    @JvmField
    val d = Any()

    @JvmField
    var f: Executor? = null

    fun a(callback: LoadCallback) {
        val executor = synchronized(d) { f } ?: throw IllegalStateException("No executor set for the font loader")
        executor.execute {
            try {
                callback.onLoaded(provider.authority)
            } catch (t: Throwable) {
                callback.onFailed(t)
            }
        }
    }
}
