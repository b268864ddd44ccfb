package resolve

import descriptors.ClassDescriptor
import descriptors.PackageFragmentDescriptor
import names.FqName

/** Names of declarations. */
object DescriptorUtils {
    /** The class's name after its package and outer classes; null when it is not in a package. */
    @JvmStatic
    fun getFqName(descriptor: ClassDescriptor): FqName? {
        val name = descriptor.getName().identifier
        return when (val container = descriptor.containingDeclaration) {
            is PackageFragmentDescriptor -> container.fqName.child(name)
            is ClassDescriptor -> getFqName(container)?.child(name)
            else -> null
        }
    }
}
