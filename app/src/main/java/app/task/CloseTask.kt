package app.task

import app.inapp.CreativeStudioCallback
import app.inapp.OverlayWebView

/**
 * Kind 4: tears the creative-studio web view down. When the page itself closed ([async]: exit, back
 * key, start timeout) the campaign ends too: with the page's error reported when it failed.
 */
class CloseTask(private val async: Boolean, private val view: OverlayWebView, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            4 -> {
                view.destroyInternal()
                if (!async) return
                val listener = (view.callback as? CreativeStudioCallback)?.view?.listener ?: return
                val error = view.stateHolder
                if (error != null) listener.reportError(error, LinkedHashMap<String?, Any>(view.extras ?: emptyMap()))
                else listener.dismiss()
            }
        }
    }
}
