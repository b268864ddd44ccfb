package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.cache.DispatchTask

/** When connectivity changes, the measurement upload of [owner] is scheduled again (DispatchTask kind 6). */
class ConnectivityReceiver(@JvmField val owner: Any) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        DispatchTask(this, 6).run()
    }
}
