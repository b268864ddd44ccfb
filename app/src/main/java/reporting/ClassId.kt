package reporting

/** Told about members that cannot be overridden as declared. */
interface ClassId {
    fun reportConflict(fromSupertype: Any?, fromCurrent: Any?)
}
