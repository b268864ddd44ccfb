package com.minevel.aiqua.sdk

import app.bridge.TaskBridge
import app.compat.util.SdkCoordinator
import core.SilentPushUpdateTask
import coroutines.Coroutines
import coroutines.Coroutines as DispatcherProvider
import app.permissions.PermissionChecker
import logging.SdkLogger as Logging
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.PersistableBundle
import org.json.JSONArray
import org.json.JSONException

class SilentPushEventJobService : JobService() {

	/**
	 * The count lives on this service instance and counts the stops that ask for a reschedule,
	 * so only the retried starts; once it reaches maxRetries, each later start finishes at once
	 * without rescheduling.
	 */
	private var retryCount = 0
	private val maxRetries = 3
	private val geofencesEventName: String = "update_geofences"
	private val inappsEventName: String = "update_inapps"
	override fun onStartJob(params: JobParameters?): Boolean {
		if (retryCount >= maxRetries) {
			Logging.logger.info("Max retries reached, finish the job")
			jobFinished(params, false)
			return true
		}

		Logging.logger.debug("Silent push event handler: Job starts")
		val principals: PersistableBundle? = params?.extras
		val paramsStr = principals?.getString("events")
		if (principals == null || paramsStr == null) {
			Logging.logger.debug("Invalid silent push payload, finish the job")
			jobFinished(params, false)
			return true
		}

		Logging.logger.debug("Events from the silent push: $paramsStr")
		try {
			val events = JSONArray(paramsStr)
			// Each event kind is stored once, so repeated events in the array do not repeat work,
			// and unknown event names are ignored.
			val eventsToDo = HashMap<String, Int>()
			for (i in 0 until events.length()) {
				val event: String = events.getJSONObject(i).getString("event")
				when (event) {
					geofencesEventName ->
						eventsToDo["geofencing"] = 1

					inappsEventName -> eventsToDo["inapp"] = 1

				}
			}

			val configRepository = SdkCoordinator.getInstance(applicationContext)
			val capability =
				TaskBridge(this, PermissionChecker(this, 20)).updateGeofenceCapability()
			val shouldDoInapp: Boolean = eventsToDo["inapp"] == 1
			// Geofencing needs both the request and the capability check; in-app needs only the
			// request.
			val shouldDoGeofencing: Boolean = eventsToDo["geofencing"] == 1 && capability

			// The job is finished once its work has run, so it is not stopped and retried.
			Coroutines.launch(
				Coroutines.scope(DispatcherProvider.background),
				SilentPushUpdateTask(
					this,
					configRepository,
					shouldDoInapp,
					shouldDoGeofencing,
					null
				)
			).invokeOnCompletion { jobFinished(params, false) }

		} catch (jsonException: JSONException) {
			Logging.logger.warn(jsonException, "Failed to get events from json")
			jobFinished(params, false)
		} catch (e: Exception) {
			Logging.logger.warn(e, "An Exception occurred when running the job")
			jobFinished(params, false)
		}
		// True on every path, including after jobFinished was already called above.
		return true
	}

	override fun onStopJob(params: JobParameters?): Boolean {
		Logging.logger.debug("Job stopped")
		// Returning true asks the scheduler to reschedule the job if it is stopped early; that
		// start is a retry.
		retryCount++
		return true
	}
}
