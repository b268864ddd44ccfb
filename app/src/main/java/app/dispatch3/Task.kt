package app.dispatch3

import java.util.concurrent.Executor

/**
 * The result of an asynchronous operation: completes once, with a result, an error or
 * cancellation, then runs the continuations in [callbacks].
 */
class Task {
    val lock = Object()
    val callbacks: MutableList<TaskFunction> = ArrayList()

    var isCompleted = false
        private set
    var isCancelled = false
        private set
    var error: Exception? = null
        private set
    var result: Any? = null
        private set

    val isFaulted: Boolean get() = synchronized(lock) { error != null }

    /** Runs [function] on [executor] once this task completes; the returned task holds its result. */
    fun continueWith(function: TaskFunction, executor: Executor): Task {
        val next = Task()
        whenDone { executor.execute { next.completeWith { function.continueWithTask(this) } } }
        return next
    }

    private fun whenDone(action: () -> Unit) {
        val done = synchronized(lock) {
            if (!isCompleted) callbacks.add(object : TaskFunction {
                override fun continueWithTask(task: Task): Any? = action()
            })
            isCompleted
        }
        if (done) action()
    }

    private fun completeWith(body: () -> Any?) {
        try {
            val value = body()
            if (value is Task) value.whenDone { copyFrom(value) } else complete(value, null, false)
        } catch (e: java.util.concurrent.CancellationException) {
            complete(null, null, true)
        } catch (e: Exception) {
            complete(null, e, false)
        }
    }

    /** Completes this task from outside; false when it had completed already. */
    fun trySet(value: Any?, failure: Exception?, cancelled: Boolean): Boolean = complete(value, failure, cancelled)

    private fun copyFrom(other: Task) = complete(other.result, other.error, other.isCancelled)

    private fun complete(value: Any?, failure: Exception?, cancelled: Boolean): Boolean {
        val pending = synchronized(lock) {
            if (isCompleted) return false
            isCompleted = true
            result = value
            error = failure
            isCancelled = cancelled
            val list = ArrayList(callbacks)
            callbacks.clear()
            list
        }
        for (callback in pending) {
            callback.continueWithTask(this)
        }
        return true
    }

    companion object {
        @JvmStatic
        fun forResult(value: Any?): Task = Task().also { it.complete(value, null, false) }

        @JvmStatic
        fun forError(error: Exception?): Task = Task().also { it.complete(null, error, false) }

        @JvmStatic
        fun cancelled(): Task = Task().also { it.complete(null, null, true) }

        /**
         * Runs [function] on the completing thread once [task] completes; a Task it returns is
         * followed to its own result.
         */
        @JvmStatic
        fun continueWithTask(task: Task, function: TaskFunction): Task {
            val next = Task()
            task.whenDone { next.completeWith { function.continueWithTask(task) } }
            return next
        }
    }
}
