package host

import java.util.Collections

/** A service running headless JS tasks: the ids of the tasks still running. */
class TaskService {
    val activeTasks: MutableSet<Int> = Collections.synchronizedSet(HashSet())
}
