package l6

import android.os.Handler
import android.os.Message

/** Kind 0: the main-thread handler callback of an EventTracker; messages are left to the handler. */
class e_2(private val owner: Any, private val kind: Int) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean = false
}
