package deserialization

import classdata.ClassDataLookup

/** A package fragment read from serialized metadata. */
interface SerializedPackageFragment {
    val classFinder: ClassDataLookup
}
