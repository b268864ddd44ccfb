/*
 * Tears down the in-app campaign that an InAppManager is showing, with cleanupType choosing which
 * step runs. Type 1 only queues type 0. Type 0 cancels the timer and clears the campaign fields,
 * destroys the cached web views and creative-studio view tied to the current container, and then
 * queues a type-2 task. Any other value detaches the container from its parent, so a full cleanup
 * runs as 1, then 0, then 2. Each step is posted separately through ThreadUtils.post and writes
 * the owner's fields directly.
 */
package app.compat.util

import android.view.ViewGroup
import logging.SdkLogger as Logger
import threading.ThreadUtils
import app.inapp.CreativeStudioView
import app.inapp.InAppLayout
import app.inapp.InAppView

class InAppCleanupTask(val owner: InAppManager, val cleanupType: Int) : Runnable {
    override fun run() {
        when (cleanupType) {
            0 -> {
                Logger.instance.debug("remove in-app campaign")
                owner.timer?.cancel()
                owner.timer = null
                owner.matchedCampaign = null
                owner.matchedCampaignId = null
                owner.controlCampaign = null

                // Inside apply, sizedView, htmlView and creativeStudioView are the current
                // container's own fields, which are cleared after their content is released.
                owner.currentView?.apply {
                    Logger.instance.debug("destroy: %s, %s", sizedView, htmlView)

                    sizedView?.let {
                        // The reused flag works as a once-only guard. The first cleanup sets it
                        // and destroys the class-wide InAppLayout.cachedWebView, and a later
                        // cleanup of the same child skips the destroy but still clears the field.
                        if (!it.reused) {
                            it.reused = true
                            try {
                                InAppLayout.cachedWebView?.get()?.destroy()
                                Logger.instance.debug("destroy")
                            } catch (th: Throwable) {
                                Logger.instance.error(th, "destroy failed")
                            } finally {
                                // The finally block clears the static cache even when destroy
                                // throws, so a failed destroy still leaves no reference behind.
                                InAppLayout.cachedWebView = null
                            }
                        }
                        sizedView = null
                    }
                    htmlView?.let {
                        // This is the same once-only guard as for the sized view, kept in the HTML
                        // view's pendingLoad flag and applied to InAppView.cachedWebView.
                        if (!it.pendingLoad) {
                            it.pendingLoad = true
                            try {
                                InAppView.cachedWebView?.get()?.destroy()
                                Logger.instance.debug("destroy")
                            } catch (th: Throwable) {
                                Logger.instance.error(th, "destroy failed")
                            } finally {
                                InAppView.cachedWebView = null
                            }
                        }
                        htmlView = null
                    }
                    // Unlike the two children above, there is no guard flag here. Every cleanup
                    // that finds a studio view calls arrangeDestroy(false) on whatever
                    // CreativeStudioView.cachedView holds, and then clears it.
                    if (creativeStudioView != null) {
                        try {
                            CreativeStudioView.cachedView?.get()?.apply {
                                arrangeDestroy(false)
                                Logger.instance.debug("destroy: %b", false)
                            }
                        } catch (th: Throwable) {
                            Logger.instance.error(th, "destroy failed")
                        } finally {
                            CreativeStudioView.cachedView = null
                        }
                        creativeStudioView = null
                    }
                }
                // Detaching the container is queued as its own step, which runs only after the
                // child views above have been released.
                ThreadUtils.post(InAppCleanupTask(owner, 2))
            }

            1 -> {
                ThreadUtils.post(InAppCleanupTask(owner, 0))
            }

            else -> {
                // The safe cast skips removal when there is no view, no parent, or a parent that
                // isn't a ViewGroup. In every case currentView ends up null.
                val parent = owner.currentView?.parent
                (parent as? ViewGroup)?.removeView(owner.currentView)
                owner.currentView = null
            }
        }
    }
}
