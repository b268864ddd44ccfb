package core

import android.app.job.JobService
import app.compat.util.SdkCoordinator
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import logging.SdkLogger

/**
 * Builds the coroutine body of a silent push: fetches the user details with the in-app and
 * geofencing parts the push asked for.
 */
fun SilentPushUpdateTask(
    service: JobService,
    repo: SdkCoordinator,
    doInApp: Boolean,
    doGeofencing: Boolean,
    @Suppress("UNUSED_PARAMETER") cont: Continuation<*>? = null
): suspend CoroutineScope.() -> Unit = {
    SdkLogger.debug("silent push update from %s: inapp=%b, geofencing=%b", service, doInApp, doGeofencing)
    repo.fetchUserDetails(doInApp, doGeofencing, null)
}
