package threading

import android.os.Bundle
import android.os.Handler
import android.os.Looper

/** Posts work to the main thread. */
object ThreadUtils {
    @JvmField val handler: Handler = Handler(Looper.getMainLooper())

    /** Always posts, also when already on the main thread. */
    @JvmStatic fun post(r: Runnable) { handler.post(r) }

    /** Runs at once on the main thread, else posts. */
    @JvmStatic fun runOnMainThread(r: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else handler.post(r)
    }

    @JvmStatic fun postDelayed(r: Runnable, delayMs: Long) { handler.postDelayed(r, delayMs) }

    @JvmStatic fun removeCallbacks(r: Runnable) = handler.removeCallbacks(r)

    /** True when the extras can be read; unparcelling a bundle from another app may throw. */
    @JvmStatic fun checkBundle(extras: Bundle?): Boolean {
        if (extras == null) return false
        return try {
            extras.isEmpty
            true
        } catch (e: RuntimeException) {
            false
        }
    }
}
