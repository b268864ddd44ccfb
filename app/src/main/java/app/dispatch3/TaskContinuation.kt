package app.dispatch3

/**
 * Passes cancellation and errors of the finished task on, and otherwise chains [fallback].
 */
class TaskContinuation(val fallback: TaskFunction, val kind: Int) : TaskFunction {
    /**
     * Cancellation wins over fault; only a successful task reaches fallback.
     */
    override fun continueWithTask(task: Task): Any? {
        val fallback = fallback
        return when {
            task.isCancelled -> Task.cancelled()
            task.isFaulted -> Task.forError(task.error)
            else -> {
                // Kind 0 chains through Task.continueWithTask; any other kind runs on the default
                // executor.
                if (kind == 0) {
                    Task.continueWithTask(task, fallback)
                } else {
                    task.continueWith(fallback, TaskExecutors.defaultExecutor)
                }
            }
        }
    }

}
