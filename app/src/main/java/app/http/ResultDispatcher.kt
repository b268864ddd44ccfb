package app.http

import android.util.Log
import java.util.EventListener
import java.util.concurrent.LinkedBlockingQueue

/**
 * Runs the result callbacks of HTTP requests.
 */
class ResultDispatcher : EventListener {
    
    /** The queue. */
    val queue = LinkedBlockingQueue<Any>()
    
    /** Creates an instance. */
    
    init {
        // Starts the named worker thread during construction.
        val thread = Thread(DispatchRunnable(this, 0))
        thread.name = TAG
        thread.start()
    }
    
    /** Dispatches an event. */
    fun dispatch(task: () -> Any?) {
        // Runs the task on the caller's thread; any Throwable is logged, never rethrown.
        try {
            task.invoke()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to dispatch result.", e)
        }
    }
    
    companion object {
        val TAG = EventListener::class.simpleName
    }
}
