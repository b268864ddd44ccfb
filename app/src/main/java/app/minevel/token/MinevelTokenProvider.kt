/*
 * Obtains a Firebase Cloud Messaging token, from either the default FirebaseApp or a separate app
 * named Minevel, and hands out the data of remote messages. getToken chooses the source from its
 * request map and starts the token task. It then blocks the calling thread on a lock condition
 * that is passed to the task's completion listener, while the success listener writes the token
 * into a local variable. getFcmTask finds or creates the Minevel app through the weak context
 * reference, so contextRef must be set before a Minevel token is requested. extractRemoteData
 * returns data only after a callback has been set.
 */
package app.minevel.token

import android.content.Context
import app.util.Codec
import condition.ConditionEvaluator
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.concurrent.locks.ReentrantLock
import callbacks.ResultCallback
import logging.SdkLogger as LogWriter
import provider.TokenProvider

internal class MinevelTokenProvider : TokenProvider {

    companion object {
        /**
         * A shared slot for a provider instance; nothing in this class assigns it.
         */
        @JvmField
        var instance: MinevelTokenProvider? = null
    }

    /**
     * Held weakly so the provider does not keep the Context alive. Once the Context is collected,
     * getContext logs and returns null, and getFcmTask then returns null.
     */
    @JvmField
    var contextRef: WeakReference<Context>? = null

    /**
     * Its presence gates extractRemoteData: while it is null, every message yields null.
     */
    @JvmField
    var callback: ConditionEvaluator? = null

    var tokenCallback: ConditionEvaluator?
        get() = callback
        set(value) {
            callback = value
        }

    fun getContext(): Context? {
        val context = this.contextRef?.get()
        if (context == null) {
            LogWriter.logger.debug("invalid context")
        }
        return context
    }

    /**
     * This reuses an existing FirebaseApp whose sender id matches, and otherwise creates one named
     * "Minevel". It returns null without a context or when no app could be created. Only the lookup
     * and creation run under the lock.
     */
    fun getFcmTask(): Task<*>? {
        // Assigned inside the synchronized block and read after it, so the messaging lookups below
        // run without holding the provider's monitor.
        var firebaseApp: FirebaseApp? = null
        synchronized(this) {
            val context = this.getContext()
            if (context != null) {
                try {
                    for (app in FirebaseApp.getApps(context)) {
                        // Apps are matched by sender id only, so an app with this sender id is
                        // reused whatever its name.
                        if ("YOUR_GCM_SENDER_ID" == app.options.gcmSenderId) {
                            firebaseApp = app
                            break
                        }
                    }
                    if (firebaseApp == null) {
                        // The same key bytes decrypt all three values.
                        val arr = "YOUR_DECRYPT_KEY".toByteArray()
                        val apiKey = Codec.decrypt("cb+PUIfN6uv5uXaPeo+nBg6xnsCTigPeNUxvNuiidV16IrTGEagKgx5TeYn7Cw572EKdftNQHA==:B2I/66lepUGyVe/X", arr)
                        val appId = Codec.decrypt("FKj/Rj0eKioD+zthgdYSlfoQS+LPxzNGgncBUqJgYuCILLiEQpyxdA5ZeX8hM20qXYQWygJuTg==:2Sr1GlrWSTTwwY9+", arr)
                        if (apiKey != null && appId != null) {
                            LogWriter.logger.debug("initialize Minevel FirebaseApp")
                            // The project id is decrypted only after apiKey and appId succeed, and
                            // it is not checked for null.
                            val projectId = Codec.decrypt("vkZnoRRO/crvRhtIRow29riH38wfmeLhbiY/BgqI3IWLdXGKUFzz7w==:4j/T6aa3hpPsJpEB", arr)
                            // These checks throw on an empty string. The outer catch then logs the
                            // error, and firebaseApp stays null, so the method returns null.
                            Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.")
                            Preconditions.checkNotEmpty(appId, "ApplicationId must be set.")
                            firebaseApp = FirebaseApp.initializeApp(context, FirebaseOptions.Builder().setApplicationId(appId).setApiKey(apiKey).setGcmSenderId("YOUR_GCM_SENDER_ID").setProjectId(projectId).build(), "Minevel")
                        } else {
                            LogWriter.logger.debug("initialize Minevel FirebaseApp but invalid key and app ID")
                        }
                        try {
                            // Runs only for an app created here; a reused app keeps its own
                            // data-collection setting.
                            firebaseApp?.setDataCollectionDefaultEnabled(false)
                        } catch (e: Throwable) {
                            LogWriter.logger.error(e, "disable data collection failed")
                        }
                    } else {
                        LogWriter.logger.debug("Minevel FirebaseApp has already been initialized: %s", firebaseApp!!.options.gcmSenderId)
                    }
                } catch (e: Throwable) {
                    LogWriter.logger.error(e, "initialize Minevel FirebaseApp failed")
                }
            }
        }
        if (firebaseApp == null) {
            return null
        }

        var fcmTask: Task<*>? = null
        try {
            // A null component leaves fcmTask null, and that leads to the reflective lookup below.
            firebaseApp!!.get(FirebaseMessaging::class.java)?.let {
                fcmTask = it.token
            }
        } catch (e: Throwable) {
            fcmTask = null
            LogWriter.logger.error(e, "get minevel token task with minevel messaging failed")
        }

        // This runs when the direct call threw or gave no task. It first looks up getInstance(FirebaseApp)
        // by name, then any declared method whose single parameter is FirebaseApp. invoke with a null
        // receiver only works for a static method.
        if (fcmTask == null) {
            // try reflection for FirebaseMessaging.getInstance()
            var m: Method? = null
            try {
                val params: Array<Class<*>?> = arrayOf(FirebaseApp::class.java)
                m = FirebaseMessaging::class.java.getDeclaredMethod("getInstance", *params)
            } catch (e: Throwable) {
                m = null
            }
            try {
                if (m == null) {
                    for (e in FirebaseMessaging::class.java.declaredMethods) {
                        if (e.parameterTypes.size == 1) {
                            if (e.parameterTypes.first() == FirebaseApp::class.java) {
                                m = e
                                break
                            }
                        }
                    }
                }
                if (m != null) {
                    LogWriter.logger.debug("get minevel token task")
                    m.setAccessible(true)
                    // If the call returns anything other than FirebaseMessaging, the safe cast
                    // gives null and fcmTask stays null.
                    fcmTask = (m.invoke(null, firebaseApp) as? FirebaseMessaging)?.token
                } else {
                    LogWriter.logger.debug("get minevel token task but no method")
                }
            } catch (e: Throwable) {
                LogWriter.logger.error(e, "get minevel token task failed")
            }
        } else {
            LogWriter.logger.debug("get minevel token task with minevel messaging")
        }

        return fcmTask
    }

    /**
     * Blocks until the chosen task completes. It returns null when no task could be made, when the
     * task fails and so never runs the success listener, or when anything throws. Task listeners
     * added without an executor run on the main thread, so this must be called off the main
     * thread.
     */
    override fun getToken(data: Map<String, Any?>?): String? {
        var token: String? = null

        try {
            // Only a String equal to "true", ignoring case, selects the Minevel app. A missing key
            // gives the default app. A value that is not a String fails the cast, and getToken
            // returns null.
            val useMinevelKey = (data?.get("useMinevelFcmKey") as String?).let {
                if (data != null && it != null) {
                    it.toBoolean()
                } else {
                    false
                }
            }

            var task: Task<*>? = null
            if (useMinevelKey) {
                LogWriter.logger.debug("start to get token (minevel)")
                task = this.getFcmTask()
            } else {
                val logger = LogWriter.logger
                logger.debug("start to get token (default)")
                var appId: String? = null
                try {
                    // getInstance() throws when no default app exists, and appId is then still
                    // null in the error log.
                    FirebaseApp.getInstance().let {
                        appId = it.options.gcmSenderId
                        logger.debug("get default token task: %s", appId)
                        // The token comes from the default FirebaseMessaging instance, not from
                        // the app found above.
                        task = FirebaseMessaging.getInstance().token
                    }
                } catch (e: Throwable) {
                    LogWriter.logger.error(e, "get default token task failed: %s", appId)
                    task = null
                }
            }

            task?.let {
                // A new lock and condition are made for each call. The lock is taken before the
                // listeners are added, so a listener that needs this lock cannot go on until await
                // releases it.
                val lock = ReentrantLock()
                val condition = lock.newCondition()
                lock.lock()
                try {
                    @Suppress("UNCHECKED_CAST")
                    (it as Task<Any?>).addOnFailureListener(ActionHandler(ActionHandler.IMPLEMENTATION))
                        .addOnSuccessListener(OnSuccessListener<Any?> { result -> token = result as String? })
                        .addOnCompleteListener(ResultCallback(17, lock, condition))
                    // await has no timeout, so the thread waits until the condition is signalled
                    // or interrupted; an interrupt is caught below and the method returns null.
                    condition.await()
                } finally {
                    lock.unlock()
                }
            } ?: LogWriter.logger.debug("get token but no task")
        } catch (e: Throwable) {
            LogWriter.logger.error(e, "failed to get token")
        }

        return token
    }

    /**
     * Data is returned only when a callback is set, the message is a RemoteMessage, it has a "from" value
     * and its data is non-null.
     */
    override fun extractRemoteData(remote: Any?): Map<*, *>? {
        if (this.callback != null && remote is RemoteMessage) {
            if (remote.from != null && remote.data != null) {
                return remote.data
            } else {
                // The whole message is logged through its string form.
                LogWriter.logger.debug("invalid remote message: $remote")
            }
        }
        return null
    }
}
