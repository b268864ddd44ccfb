package loading

import reporting.ClassId

/** Refuses a class whose members conflict: the conflict is thrown as an IllegalStateException. */
class DefaultErrorReporter : ClassId {
    override fun reportConflict(fromSupertype: Any?, fromCurrent: Any?) {
        throw IllegalStateException("Cannot override $fromSupertype with $fromCurrent")
    }
}
