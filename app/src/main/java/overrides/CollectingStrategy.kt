package overrides

import reporting.ClassId

/**
 * Collects the members a class inherits into [results]; a conflict goes to [errorReporter].
 * A static member is not inherited by an override, so [isStatic] only tells the two lists apart.
 */
class CollectingStrategy(
    private val errorReporter: ClassId,
    private val results: LinkedHashSet<Any?>,
    val isStatic: Boolean
) {
    fun addFakeOverride(member: Any?) {
        results.add(member)
    }

    fun conflict(fromSupertype: Any?, fromCurrent: Any?) {
        errorReporter.reportConflict(fromSupertype, fromCurrent)
    }
}
