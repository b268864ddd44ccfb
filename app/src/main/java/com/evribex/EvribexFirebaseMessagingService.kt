/*
 * Handles Firebase Cloud Messaging callbacks. A message is dropped if its data carries the
 * "af-uinstall-tracking" key; otherwise work is enqueued and the message goes to the SDK's push
 * handler. A refreshed token is reported to the SDK and to AppsFlyer's uninstall tracking.
 */
package com.evribex

import android.content.Context
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.inbox.WorkScheduler
import app.sdk.SdkManager as MinevelSdk

class EvribexFirebaseMessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(message: RemoteMessage) {
    // Return before any work is enqueued, so these messages never reach the SDK.
    if (message.getData().containsKey("af-uinstall-tracking")) {
      return;
    }
    WorkScheduler.conditionEvaluator.enqueueWork(this)
    MinevelSdk.holder.getSdk().push.handleRemoteMessage(message)
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token);
    val context: Context = getApplicationContext();
    MinevelSdk.holder.getSdk().push.onTokenRefreshed()
    AppsFlyerLib.getInstance().updateServerUninstallToken(this.getApplicationContext(), token)
    Log.d("MessagingService", "Refreshed token: $token");
  }
}
