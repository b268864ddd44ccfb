/*
 * Routes app foreground/background changes and activity lifecycle callbacks to one of three
 * targets, picked by kind. For kind 0 it toggles immediate display and starts a session on
 * foreground, and re-checks geofence capability when an activity resumes. For kind 1 it sends a
 * one-time exit push on the first move to background, and re-shows the active in-app campaign when
 * an activity resumes. The remaining branches retry a failed remote-config fetch, queue flush or
 * clear work on each real state change, and hand activity intents to the coordinator. Each branch
 * casts target to the type its kind implies, so a mismatched pair fails with ClassCastException.
 */
package app.compat.util

import actions.ClearAction
import app.permissions.PermissionChecker
import runtime.AppState
import logging.SdkLogger
import runtime.StateTracker
import threading.ThreadUtils
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.bridge.TaskBridge
import app.dispatch.Preconditions
import app.dispatch.TaskDispatcher
import app.sdk.SdkManager
import com.minevel.aiqua.sdk.NotificationJobIntentService
import status.SdkError
import status.SdkState

// kind selects what target is: 0 an SdkCoordinator, 1 an InAppManager, 2 an SdkManager.
class ActivityStateListener(@JvmField val target: Any, @JvmField val kind: Int) : StateTracker() {
    override fun onStateChanged(oldState: AppState, newState: AppState) {
        when (kind) {
            0 -> {
                val coordinator = target as SdkCoordinator
                // This runs on every call, even when the old and new states are equal, so
                // displayImmediately is true only while the latest reported state is FOREGROUND.
                coordinator.displayImmediately = newState == AppState.FOREGROUND
                if (newState == AppState.FOREGROUND) {
                    coordinator.startSession()
                }
            }
            1 -> {
                val inAppManager = target as InAppManager
                // Fires only on a real change into BACKGROUND while the "fal" flag is still true
                // (an unset flag reads as true), so the exit push goes out at most once until
                // something sets the flag back.
                if (AppState.BACKGROUND == newState && oldState != newState &&
                    SdkUtils.getBooleanPreference(inAppManager.preferences.context as Context, "fal", true)
                ) {
                    // The flag is cleared before the "fep" lookup, so later backgrounds skip this
                    // block even when no first event was stored.
                    SdkUtils.setBooleanPreference(inAppManager.preferences.context as Context, "fal", false)
                    val firstEvent = SdkUtils.getStringPreferenceWithDefault(
                        inAppManager.preferences.context as Context,
                        "fep",
                        "",
                    )
                    // An unset "fep" reads as the empty default, and then nothing is sent.
                    if (firstEvent.isNotEmpty()) {
                        SdkLogger.info("first exit push: %s", firstEvent)
                        val app = inAppManager.context
                        // The stored string travels as the "message" extra of an intent with
                        // action "QG" that is queued on the job intent service.
                        val intent = Intent(app, NotificationJobIntentService::class.java)
                        intent.setAction("QG")
                        val extras = Bundle()
                        extras.putString("message", firstEvent)
                        intent.putExtras(extras)
                        NotificationJobIntentService.enqueueWork(app, intent)
                    }
                }
            }
            else -> {
                val sdk = target as SdkManager
                // A null application throws here, before the old/new state comparison, so it
                // throws even when the state did not change.
                val app = sdk.application ?: Preconditions.throwNullPointer()
                if (oldState != newState) {
                    // Retries only when the SDK is in Error and the recorded cause is a failed
                    // remote-config fetch; removing pending callbacks first keeps a queued copy
                    // from running alongside the new one.
                    if (SdkState.Error == sdk.state.d() &&
                        SdkError.FetchRemoteConfigFailed == SdkState.lastError
                    ) {
                        ThreadUtils.removeCallbacks(sdk.retryRunnable)
                        ThreadUtils.runOnMainThread(sdk.retryRunnable)
                    }
                    // Foreground queues a FlushTask built from the application, and background
                    // queues a ClearAction; neither runs when the state is unchanged.
                    if (AppState.FOREGROUND == newState) {
                        AppFlushHelper.enqueue(FlushTask(app, 1))
                    } else {
                        AppFlushHelper.enqueue(ClearAction(3))
                    }
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        when (kind) {
            // Only kind exactly 2 is handled here; every other kind falls through to the base
            // tracker.
            2 -> {
                val sdk = target as SdkManager
                // The !! throws NullPointerException when the SDK has no application yet.
                SdkCoordinator.getInstance(sdk.application!!).processActivityIntent(activity)
            }
            else -> super.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        when (kind) {
            2 -> {
                val sdk = target as SdkManager
                SdkCoordinator.getInstance(sdk.application!!).processActivityIntent(activity)
            }
            else -> super.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        when (kind) {
            // This branch never reads target; it looks up preferences and the coordinator from the
            // resumed activity.
            0 -> {
                val preferences = SdkCoordinator.getPreferences(activity)
                val geofenceCapable = SdkUtils.getBooleanPreference(
                    preferences.context as Context,
                    "aiq_geofencing_capable",
                    false,
                )
                val taskBridge = TaskBridge(activity, PermissionChecker(activity, 20))
                // User details are fetched only when updateGeofenceCapability returns true while
                // the stored "aiq_geofencing_capable" flag is still false, which is its default.
                if (taskBridge.updateGeofenceCapability()) {
                    if (!geofenceCapable) {
                        SdkCoordinator.getInstance(activity).fetchUserDetails(true, true, null)
                    }
                }
            }
            1 -> {
                val inAppManager = target as InAppManager
                val campaign = inAppManager.currentView
                // A campaign needs both a current view and a message to be redisplayed.
                if (campaign != null && campaign.message != null) {
                    // When in-app display is not allowed on this activity, it returns before
                    // refreshing campaign state.
                    if (!InAppManager.canShowOn(activity)) {
                        SdkLogger.info("activity resumed (in app paused): %s, %s", activity, campaign)
                        return
                    }
                    SdkLogger.info("activity resumed: %s, %s", activity, campaign)
                    // Campaign state is refreshed before the TaskDispatcher is posted to the
                    // activity's UI thread.
                    inAppManager.refreshCampaignState()
                    activity.runOnUiThread(TaskDispatcher(inAppManager, activity, campaign, 8))
                } else {
                    SdkLogger.info("activity resumed (no active campaign): %s", activity)
                }
            }
            else -> {
                val sdk = target as SdkManager
                SdkCoordinator.getInstance(sdk.application!!).processActivityIntent(activity)
            }
        }
    }
}
