package app.measurement

import android.os.Handler
import android.os.Looper

/** Kind 1: after the delay, the registrar takes its next pending trigger URI. */
class DelayedTask(private val registrar: TriggerRegistrar, private val host: MeasurementHost, private val kind: Int) {
    private val handler = Handler(Looper.getMainLooper())

    fun schedule(delayMillis: Long) {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ registrar.processNext() }, delayMillis)
    }
}
