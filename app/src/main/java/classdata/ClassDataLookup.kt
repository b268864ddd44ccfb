package classdata

import names.ClassIdentifier

/** The serialized data of one class. */
interface ClassDataEntry

/** Finds the serialized data of a class; null when it has none. */
interface ClassDataLookup {
    fun findClassifier(classId: ClassIdentifier): ClassDataEntry?
}
