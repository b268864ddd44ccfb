package app.job

import app.work.JobSession

/** The work of the running job; null once the scheduler has none left or the job stopped. */
class WorkQueue(private val engine: JobEngine) {
    fun dequeue(): JobSession? {
        val item = synchronized(engine.lock) {
            engine.parameters?.dequeueWork()
        } ?: return null
        item.intent.setExtrasClassLoader(engine.service.classLoader)
        return JobSession(9, item, engine)
    }
}
