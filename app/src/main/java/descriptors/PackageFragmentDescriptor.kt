package descriptors

import names.FqName

/** The part of a package that holds some declarations. */
interface PackageFragmentDescriptor {
    val fqName: FqName
}
