/*
 * Receives Firebase messages and token updates and rebroadcasts them as intents limited to this
 * app's own package, tagged with push_service set to Firebase. Both callbacks depend on the shared
 * handler set up by FcmContentProvider and drop their input if the handler or its context is
 * missing.
 */
package com.minevel.sdk.push.fcm

import logging.SdkLogger as LoggerHolder

import app.minevel.token.MinevelTokenProvider as FirebasePushHandler

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.Serializable

class FcmPushReceiver: FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val logger = LoggerHolder.logger
        logger.log("onMessageReceived: %s, %s, %s, %s", remoteMessage.messageId, remoteMessage.messageType, remoteMessage.from, remoteMessage.to)
        val handler = FirebasePushHandler.instance ?: return
        val context = handler.getContext()
        // A message that arrives before the context and token callback are set is only logged, not
        // queued, so it is lost.
        if (context != null && handler.tokenCallback != null) {
            // Messages from which the handler extracts no data are dropped without a broadcast.
            val data = handler.extractRemoteData(remoteMessage) ?: return
            val intent = Intent("com.minevel.common.push.PushHandler_RECEIVE_MESSAGE")
            intent.setPackage(context.packageName)
            intent.putExtra("push_service", "Firebase")
            // An intent extra here needs a Serializable value; a HashMap already is one, and any
            // other map is copied into a new HashMap.
            if (data is HashMap<*, *>) {
                intent.putExtra("message_data", data as Serializable)
            } else {
                intent.putExtra("message_data", HashMap(data))
            }
            context.sendBroadcast(intent)
        } else {
            logger.log("handle remote message but not ready: %s, %s", context, handler.tokenCallback)
        }
    }

    override fun onNewToken(token: String) {
        val logger = LoggerHolder.logger
        logger.log("onNewToken: %s", token)
        // With no handler or context, the token is logged and then discarded.
        val context = FirebasePushHandler.instance?.getContext() ?: return
        logger.log("onNewToken: %s", token)
        val intent = Intent("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED")
        intent.setPackage(context.packageName)
        intent.putExtra("push_service", "Firebase")
        intent.putExtra("token", token)
        context.sendBroadcast(intent)
    }
}
