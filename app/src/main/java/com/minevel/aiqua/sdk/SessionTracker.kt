/*
 * Holds a receiver that hands each broadcast with a non-null context to TaskExecutor as a
 * ClickTask, passing the intent even when it is null.
 */
package com.minevel.aiqua.sdk

import tasks.ClickTask
import app.compat.util.TaskExecutor
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SessionTracker {
	class SessionTrackReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			if (context == null) {
				return
			}
			TaskExecutor.execute(
				ClickTask(13, intent, context)
			)
		}

		companion object {
		}
	}
}
