package callbacks

import app.inapp.BaseInAppView
import com.minevel.aiqua.sdk.inapp.ui.GifView

/** Kind 10 redraws a GifView, 11 runs another IconLoadTask, 13 reports a badge's icon as invalid. */
class IconLoadTask(private val owner: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            10 -> (owner as GifView).invalidate()
            11 -> (owner as IconLoadTask).run()
            13 -> BaseInAppView.onInvalidIcon(owner as BaseInAppView)
        }
    }
}
