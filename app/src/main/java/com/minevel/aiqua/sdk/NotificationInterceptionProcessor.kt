/*
 * Routes notification broadcasts to NotificationJobIntentService. A notification_deleted action
 * sends only selected ids, and any other action is forwarded with all its extras. An Exception is
 * logged instead of escaping onReceive.
 */
package com.minevel.aiqua.sdk

import app.compat.util.AppUtils
import logging.SdkLogger as Logging
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/*
 * Handles notification deletions and forwards other notification intents
 * to NotificationJobIntentService.
 */
class NotificationInterceptionProcessor : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		try {
			// A true result ends the call before any work is done.
			if (AppUtils.shouldHandleAction(intent.action, intent.extras)) {
				return
			}
			if ("notification_deleted" == intent.action) {
				// Only three fields are passed on, so other extras of the deleted notification are
				// dropped; missing ids fall back to fixed defaults and a missing channel id stays
				// null.
				val data = Bundle()
				data.putLong(
					"notificationId",
					intent.getLongExtra("notificationId", 281739L)
				)
				data.putInt(
					"androidNotificationId",
					intent.getIntExtra("androidNotificationId", 0)
				)
				data.putString(
					"androidNotificationChannelId",
					intent.getStringExtra("androidNotificationChannelId")
				)
				val serviceIntent = Intent(context, NotificationJobIntentService::class.java)
				serviceIntent.action = "notification_deleted"
				serviceIntent.putExtras(data)
				NotificationJobIntentService.enqueueWork(context, serviceIntent)
				return
			}
			Logging.logger.debug("deepLink: %s", intent.getStringExtra("deepLink"))
			if (intent.hasExtra("deepLink")) {
				val url = Uri.parse(intent.getStringExtra("deepLink"))
				Logging.logger.debug("scheme: %s, %b", url.scheme, "notify" == url.scheme)
				// Set before the extras are copied below, so the service sees pn for every intent
				// that has a deepLink.
				intent.putExtra("pn", true)
			}
			val action = intent.action
			val extras = intent.extras
			val serviceIntent = Intent(context, NotificationJobIntentService::class.java)
			if (action != null) {
				serviceIntent.action = action
			}
			if (extras != null) {
				serviceIntent.putExtras(extras)
			}
			NotificationJobIntentService.enqueueWork(context, serviceIntent)
		} catch (e: Exception) {
			Logging.logger.error(e, "Exception")
		}
	}

}
