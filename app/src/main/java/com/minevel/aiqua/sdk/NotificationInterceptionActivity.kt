/*
 * Forwards a notification intent from an Activity to NotificationJobIntentService. When
 * AppUtils.shouldHandleAction accepts the action and extras, the action and all extras are copied
 * onto a service intent and enqueued. The activity finishes in every case, including after an
 * exception.
 */
package com.minevel.aiqua.sdk

import app.compat.util.AppUtils
import logging.SdkLogger as Logging
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class NotificationInterceptionActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		try {
			if (AppUtils.shouldHandleAction(intent.action, intent.extras)) {
				Logging.logger.debug("deepLink: %s", intent.getStringExtra("deepLink"))
				if (intent.hasExtra("deepLink")) {
					val url = Uri.parse(intent.getStringExtra("deepLink"))
					Logging.logger.debug("scheme: %s, %b", url.scheme, "notify" == url.scheme)
					// Added before the extras are read below, so the copied bundle carries pn to
					// the service.
					intent.putExtra("pn", true)
				}
				val action = intent.action
				val extras = intent.extras
				val serviceIntent = Intent(this, NotificationJobIntentService::class.java)
				if (action != null) {
					serviceIntent.action = action
				}
				if (extras != null) {
					serviceIntent.putExtras(extras)
				}
				NotificationJobIntentService.enqueueWork(this, serviceIntent)
			}
		} catch (e: Exception) {
			Logging.logger.error(e, "Exception")
		} finally {
			finish()
		}
	}

	companion object {
	}
}
