/*
 * Runs an action on the InAppMessageView that a ViewCallback targets. actionType 0 reports the
 * campaign as shown to its controller. Any other value marks the stored campaign as permanently
 * closed and saves the campaign list while holding the manager's lock.
 */
package app.compat.util

import callback.ViewCallback
import logging.SdkLogger as Logger

class ViewActionTask(val callback: ViewCallback, val actionType: Int) : Runnable {
    override fun run() {
        when (actionType) {
            0 -> {
                val v = callback.target as InAppMessageView
                v.controller.onCampaignShown(v.message.id, v.message.type)
            }
            else -> {
                val v = callback.target as InAppMessageView
                val messageId = v.message.id
                Logger.instance.debug("onCloseCustomInAppPermanently: %s, %s", messageId, v)

                val inApp = v.controller.manager as InAppManager
                // The lock is held across the lookup, the flag update and the save, and the
                // finally block releases it even if saving throws.
                inApp.lock.lock()
                try {
                    // Mark the stored campaign as closed for good and persist the change
                    inApp.campaigns?.get(messageId)?.let {
                        it.closedPermanently = true
                        inApp.saveCampaigns()
                    }
                } finally {
                    inApp.lock.unlock()
                }

            }
        }
    }
}
