package descriptorimpl

import descriptors.PackageFragmentDescriptor
import names.FqName

/** A package fragment known by its name. */
class PackageFragmentDescriptorImpl(override val fqName: FqName) : PackageFragmentDescriptor
