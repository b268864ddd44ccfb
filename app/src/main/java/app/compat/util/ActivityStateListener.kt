package app.compat.util

import actions.ClearAction
import app.permissions.PermissionChecker as ActivityCallback
import runtime.AppState
import logging.Logger3
import runtime.StateTracker
import threading.ThreadUtils
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.bridge.TaskBridge
import app.dispatch.Preconditions
import app.dispatch.TaskDispatcher
import app.sdk.SdkManager as MinevelSdk
import app.compat.util.SdkCoordinator as ConfigRepository
import app.compat.util.SdkUtils as Prefs
import com.minevel.aiqua.sdk.NotificationJobIntentService
import status.SdkError as BridgeError
import status.SdkState as ResultStatus

// kind selects what target is: 0 a ConfigRepository, 1 an InAppManager, 2 an MinevelSdk.
class ActivityStateListener(@JvmField val target: Any, @JvmField val kind: Int) : StateTracker() {
    override fun onStateChanged(oldState: AppState, newState: AppState) {
        when (kind) {
            0 -> {
                // There is no oldState check here, so startSession runs on every change whose new
                // state is FOREGROUND.
                val active = newState == AppState.FOREGROUND
                val configRepository = target as ConfigRepository
                configRepository.displayImmediately = active
                if (newState == AppState.FOREGROUND) {
                    configRepository.startSession()
                }
            }
            1 -> {
                val inAppManager = target as InAppManager
                // "fal" defaults to true and is cleared on the first real move to background. It
                // is cleared even when "fep" is empty, so the first-exit push is attempted at most
                // once.
                if (AppState.BACKGROUND == newState && oldState != newState &&
                    Prefs.getBooleanPreference(inAppManager.preferences.context as Context, "fal", true)
                ) {
                    Prefs.setBooleanPreference(inAppManager.preferences.context as Context, "fal", false)
                    val firstEvent = Prefs.getStringPreferenceWithDefault(
                        inAppManager.preferences.context as Context,
                        "fep",
                        "",
                    )
                    if (firstEvent.length != 0) {
                        Logger3.sLog.info("first exit push: %s", firstEvent)
                        val app = inAppManager.application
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
                val sdk = target as MinevelSdk
                var app = sdk.application
                if (app == null) {
                    Preconditions.throwNullPointer()
                    app = sdk.application
                }
                // The application is checked again here, so the retry and flush work only run when
                // it is non-null.
                if (app != null && oldState != newState) {
                    // A retry happens only when the error status came from a failed remote config
                    // fetch.
                    if (ResultStatus.Error == sdk.state.d() &&
                        BridgeError.FetchRemoteConfigFailed == ResultStatus.lastError
                    ) {
                        // Pending copies are removed first so repeated transitions never queue the
                        // retry more than once.
                        ThreadUtils.removeCallbacks(sdk.retryRunnable)
                        ThreadUtils.runOnMainThread(sdk.retryRunnable)
                    }
                    // Moving to foreground enqueues a flush. Every other new state enqueues
                    // ClearAction(3) instead.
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
            // For kind 2, created, started and resumed all call processActivityIntent, so one
            // activity launch processes its intent up to three times.
            2 -> {
                val sdk = target as MinevelSdk
                ConfigRepository.getInstance(sdk.application!!).processActivityIntent(activity)
            }
            else -> super.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        when (kind) {
            2 -> {
                val sdk = target as MinevelSdk
                ConfigRepository.getInstance(sdk.application!!).processActivityIntent(activity)
            }
            else -> super.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        when (kind) {
            // This branch ignores target and reads preferences and the repository through the
            // activity.
            0 -> {
                val preferences = ConfigRepository.getPreferences(activity)
                val geofenceCapable = Prefs.getBooleanPreference(
                    preferences.context as Context,
                    "aiq_geofencing_capable",
                    false,
                )
                val activityCallback = ActivityCallback(
                    activity,
                    20,
                )
                val taskBridge = TaskBridge(activity, activityCallback)
                // User details are fetched only when the capability check succeeds and the stored
                // flag was still false.
                if (taskBridge.updateGeofenceCapability()) {
                    if (!geofenceCapable) {
                        ConfigRepository.getInstance(activity).fetchUserDetails(true, true, null)
                    }
                }
            }
            1 -> {
                val inAppManager = target as InAppManager
                val campaign = inAppManager.currentView
                if (campaign != null && campaign.message != null) {
                    // When the campaign cannot be shown, this returns before refreshing state, so
                    // it stays as it was until a later resume.
                    if (!InAppManager.canShowOn(activity)) {
                        Logger3.sLog.info("activity resumed (in app paused): %s, %s", activity, campaign)
                        return
                    }
                    Logger3.sLog.info("activity resumed: %s, %s", activity, campaign)
                    inAppManager.refreshCampaignState()
                    activity.runOnUiThread(TaskDispatcher(inAppManager, activity, campaign, 8))
                } else {
                    Logger3.sLog.info("activity resumed (no active campaign): %s", activity)
                }
            }
            else -> {
                val sdk = target as MinevelSdk
                ConfigRepository.getInstance(sdk.application!!).processActivityIntent(activity)
            }
        }
    }
}
