package tasks

import com.facebook.react.bridge.WritableMap

/** A headless JS task: the key JS registered it under, its data and how long it may run (ms). */
class TaskConfig(val taskKey: String, val data: WritableMap?, val timeout: Long)
