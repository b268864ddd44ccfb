/*
 * Carries each step that InAppLayout and JsBridge post to the UI thread or attach to animations,
 * so one Runnable class serves the load, attach, fade and close steps. Each kind reads the
 * layout's shared state when it runs, not when it is posted.
 */
package app.inapp

import android.content.MutableContextWrapper
import android.view.View
import logging.SdkLogger as Logger

// Runs one of the layout's UI actions, selected by kind.
class ViewAction(private val target: InAppLayout, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                target.badge.visibility = View.VISIBLE
                // expanded is cleared first because toggleExpanded flips it back to true while
                // opening. The open animates only if the layout is closeable.
                if (target.expanded) {
                    target.expanded = false
                    target.toggleExpanded(target.closeable)
                }
            }

            1 -> {
                // The layout may have been detached between post and run, so the base context is
                // swapped only while attached.
                if (target.isAttachedToWindow) {
                    (InAppLayout.cachedWebView?.get()?.context as? MutableContextWrapper)?.setBaseContext(target.context)
                }
            }

            2 -> {
                val animator = target.dimView.animate()
                animator.duration = 250L
                animator.alpha(1f)
                animator.start()
            }

            3 -> {
                val animator = target.dimView.animate()
                animator.duration = 300L
                animator.alpha(0f)
                animator.start()
            }

            4 -> {
                target.badge.visibility = View.VISIBLE
                target.dimView.visibility = View.GONE
                InAppLayout.cachedWebView?.get()?.visibility = View.GONE
            }
            else -> {
                // Kind 5 and any other value: while expanded this closes with animation; while
                // collapsed it only logs.
                if (target.expanded) {
                    Logger.log("onClose")
                    target.toggleExpanded(true)
                } else {
                    Logger.log("onClose but collapsed")
                }
            }
        }
    }
}
