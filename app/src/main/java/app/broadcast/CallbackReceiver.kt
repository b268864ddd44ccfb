package app.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.receiver.SpecialEffect

/** Kind 2: a broadcast that reaches this receiver is handed to the registrar [owner]. */
class CallbackReceiver(private val owner: Any, private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            2 -> (owner as SpecialEffect).onReceive()
        }
    }
}
