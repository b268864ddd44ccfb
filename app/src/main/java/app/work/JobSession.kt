package app.work

import android.app.job.JobWorkItem
import app.job.JobEngine

/** One dequeued work item ([primary]) of a running job ([secondary]); kind 9 is a JobScheduler item. */
class JobSession(@JvmField val kind: Int, @JvmField val primary: JobWorkItem, @JvmField val secondary: JobEngine)
