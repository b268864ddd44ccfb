/*
 * Declares the single callback a continuation runs with the finished task.
 */
package app.dispatch3

interface TaskFunction {
    @Throws(Exception::class)
    fun continueWithTask(task: Task): Any?
}
