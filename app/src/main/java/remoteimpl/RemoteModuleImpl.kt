package remoteimpl

import android.content.Context
import features.ConfigFeature
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/** The SDK's remote-config feature once configured: refreshes run one after another off the main thread. */
class RemoteModuleImpl(context: Context) : ConfigFeature {
    private val contextRef = WeakReference(context.applicationContext)

    val delegate = Delegate(this)

    val executor = SerialExecutor()

    fun getContext(): Context? = contextRef.get()

    class Delegate(val target: Any)

    class SerialExecutor {
        private val service = Executors.newSingleThreadExecutor()

        fun enqueue(task: Runnable) = service.execute(task)
    }
}
