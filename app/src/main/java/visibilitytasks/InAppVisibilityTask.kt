package visibilitytasks

import app.compat.util.InAppCleanupTask
import app.compat.util.InAppManager

/** Kind 2: shows or hides in-app campaigns; hiding also removes the one on screen. */
class InAppVisibilityTask(val manager: InAppManager, val visible: Boolean, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                manager.ready = visible
                if (!visible) InAppCleanupTask(manager, 0).run()
            }
        }
    }
}
