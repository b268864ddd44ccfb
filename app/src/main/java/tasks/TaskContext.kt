package tasks

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.appregistry.AppRegistry
import java.util.concurrent.atomic.AtomicInteger

/** Starts headless JS tasks in a React context; each gets the next id. */
class TaskContext(private val reactContext: ReactContext) {
    val lastTaskId = AtomicInteger()

    fun startTask(config: TaskConfig, taskId: Int) {
        reactContext.getJSModule(AppRegistry::class.java)
            .startHeadlessTask(taskId, config.taskKey, config.data ?: Arguments.createMap())
    }
}
