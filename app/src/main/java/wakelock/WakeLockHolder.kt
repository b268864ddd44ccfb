package wakelock

import android.os.PowerManager

/** The one wake lock the app keeps while background work runs; null until first acquired. */
object WakeLockHolder {
    @JvmStatic
    var wakeLock: PowerManager.WakeLock? = null
}
