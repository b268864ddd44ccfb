package condition

import android.content.Context
import app.dispatch.TaskDispatcher
import app.sdk.SdkManager
import pushservice.PushRegistry
import tasks.InstanceProvider

/**
 * Kind 21 makes sure the SDK holds the application before work arrives; kind 26 marks a push
 * handler's token callback as set.
 */
class ConditionEvaluator(@JvmField val kind: Int) {

    /** Before a push is handed on: the SDK holds the application and has its push client. */
    fun enqueueWork(context: Context) {
        prepare(context)
        SdkManager.INSTANCE.createPush(context)
    }

    fun prepare(context: Context) {
        InstanceProvider.ensureInitialized(context)
    }

    companion object {
        /** Fetches each registered push service's token and stores it; a fetch may block, so each runs on its own thread. */
        @JvmStatic
        fun evaluate(context: Context) {
            for ((service, handler) in PushRegistry.services) {
                Thread(TaskDispatcher(handler, service, context, 27), "MinevelPushToken").start()
            }
        }

        @JvmStatic
        fun onTokenUpdated(context: Context) = evaluate(context)
    }
}
