/*
 * Receives broadcast intents that carry either a remote push message or a new device token, and
 * routes them by action. Both actions first read the "push_service" extra and turn it into a
 * PushService constant; a missing or unknown name is logged and the intent is dropped. Message
 * payloads go to the SDK core's push implementation. Token updates are compared with the shared
 * deviceTokens map, which changes only when a different token replaces one already stored.
 */
package com.minevel.internal.push

import androidx.core.content.IntentCompat
import condition.ConditionEvaluator
import logging.SdkLogger as Logging
import pushservice.PushService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.sdk.SdkManager as SdkCore
import java.util.Collections

class PushServiceManager : BroadcastReceiver() {

    companion object {
        /**
         * Synchronized map so single reads and writes from several receivers are thread-safe; in
         * this class it is only written when a stored token is replaced.
         */
        @JvmField
        val deviceTokens: MutableMap<PushService, String> =
            Collections.synchronizedMap(mutableMapOf())
        @JvmField
        val tokenStore = ConditionEvaluator(26)

        @JvmField
        val lock = Any()

        @JvmField
        val pushServiceParams: MutableMap<PushService, Map<String, String>> = Collections.synchronizedMap(mutableMapOf())

        @JvmField
        val pendingMessages: MutableMap<Any, Any> = Collections.synchronizedMap(mutableMapOf<Any, Any>())
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        val logger = Logging.logger
        logger.log("onReceive: %s", intent)
        // Runs for every intent with a non-null context, before the action is checked, so even
        // unknown actions reach it.
        SdkCore.INSTANCE.createPush(context)
        when (intent.action) {
            "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE" -> {
                // A missing extra ends handling with a log line and no exception.
                val pushService = intent.getStringExtra("push_service") ?: run {
                    logger.log("Handle remote message payload but invalid push service")
                    return
                }
                val service = try {
                    // valueOf matches the exact, case-sensitive constant name; any other string
                    // throws, which is caught and logged.
                    PushService.valueOf(pushService)
                } catch (t: Throwable) {
                    logger.logError(t, "Handle remote message payload but invalid push service: %s", pushService)
                    return
                }
                val data = runCatching {
                    // On API 33 and above the map is read through IntentCompat.getSerializableExtra;
                    // below that the untyped getSerializableExtra is used. A thrown exception or a
                    // value that is not a HashMap becomes null, and the message is dropped.
                    if (Build.VERSION.SDK_INT >= 33) {
                        IntentCompat.getSerializableExtra(intent, "message_data", HashMap::class.java)
                    } else {
                        intent.getSerializableExtra("message_data")
                    } as? HashMap<String, String>
                }.getOrNull() ?: run {
                    logger.log("Handle remote message payload but invalid no data: %s", service)
                    return
                }

                val sdk = SdkCore.INSTANCE
                // Receives the map read from the "message_data" extra.
                sdk.pushImpl.handleRemoteMessage(data)
            }
            "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED" -> {
                val rawService = intent.getStringExtra("push_service") ?: run {
                    logger.log("Receive token updated but invalid push service")
                    return
                }
                val service = try {
                    PushService.valueOf(rawService)
                } catch (t: Throwable) {
                    logger.logError(t, "Receive token updated but invalid push service: %s", rawService)
                    return
                }
                // The token is checked only after the service name is valid, so the log can name
                // the service.
                val token = intent.getStringExtra("token") ?: run {
                    logger.log("Receive token updated but invalid no token: %s", service)
                    return
                }
                val old = deviceTokens[service]
                // Example: stored "a" with new "a" only logs; nothing stored with new "a" only
                // logs and stores nothing; stored "a" with new "b" saves "b" and calls
                // onTokenUpdated.
                when {
                    old == token -> {
                        logger.log("Receive token updated but not changed: %s, %s", service, token)
                    }
                    old == null -> {
                        // not handle
                        logger.log("Device token updated (not handle) [%s]: %s", service, token)
                    }
                    else -> {
                        logger.log("Device token updated [%s]: %s", service, token)
                        deviceTokens[service] = token
                        // Called only when a stored token was actually replaced, after the map
                        // already holds the new value.
                        ConditionEvaluator.onTokenUpdated(context)
                    }
                }
            }
        }
    }
}
