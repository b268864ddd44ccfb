package bridge

import ads.tracking.EventListener
import java.lang.ref.WeakReference

/** Base of the SDK's WebView JS bridges; keeps the registered event-parameter processors. */
open class BaseBridge {
    object Shared {
        /** Lets every live processor complete the event parameters. */
        fun applyParameters(params: org.json.JSONObject?) {
            synchronized(lock) { processors.toList() }.forEach { (it.get() as? EventListener)?.process(params) }
        }
    }

    companion object {
        val lock = Any()
        val processors: MutableList<WeakReference<*>> = ArrayList()
        val listeners: MutableList<WeakReference<*>> get() = processors
        val shared: Shared get() = Shared
    }
}
