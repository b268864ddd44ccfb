/*
 * Carries out a button action from the in-app page on the view side, but only while the InAppView
 * is expanded. It calls setExpanded(true) when any action flag is set, records the named event,
 * and dispatches a click when needed. It posts a close when asked, and then stores the deep link
 * on the campaign.
 */
package app.inapp

import androidx.datastore.preferences.protobuf.p0_2
import app.compat.util.InAppMessageView
import app.compat.util.ViewActionTask
import logging.SdkLogger
import threading.ThreadUtils
import org.json.JSONException

class CustomInAppSendTask
   constructor(
      val customInAppLayout:InAppView,
      val sendEvent:Boolean,
      val deepLink:String,
      val closeAfter:Boolean,
      val eventName:String
   ):Runnable {
   override fun run() {
      if(customInAppLayout.expanded) {
         try {
            val sendData = sendEvent || deepLink.isNotEmpty()
            val updated = sendData || closeAfter

            if(updated) {
               customInAppLayout.setExpanded(true)
            }

            val shouldSendEvent1 = eventName.isNotEmpty()
            val campaign = customInAppLayout.campaign

            if(shouldSendEvent1) {
               p0_2.f(customInAppLayout.context, eventName, campaign.eventAttributes, null)
            }

            // Deep-link click tracking applies only while clickTracked is false, and closeAfter
            // alone also dispatches: deepLink "" with closeAfter true still dispatches and posts
            // the close.
            val shouldSendEvent2 = deepLink.isNotEmpty() && campaign.trackDeepLinkClick && !campaign.clickTracked

            if(shouldSendEvent2 or closeAfter) {
               InAppMessageView.dispatchInAppClicked(customInAppLayout.listener.messageView as InAppMessageView, null, null)
            }

            if(closeAfter) {
               campaign.closedByAction = true
               ThreadUtils.post(ViewActionTask(customInAppLayout.listener, 1))
            }

            // This runs on every expanded call, so an empty deep link replaces any earlier one.
            campaign.deepLink = deepLink
            p0_2.e(customInAppLayout.context, campaign)
         }catch(e:JSONException) {
            SdkLogger.logError(e, "Send custom inApp data exception")
         }
      }else{
         SdkLogger.log("action button clicked but collapsed")
      }
   }
}
