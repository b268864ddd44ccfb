package reflect.resolve

import reflect.descriptors.CallableDescriptor
import reflect.descriptors.ClassDescriptor

object DescriptorChecks {
    /**
     * Only a local class may have more type arguments than type parameters (it captures those of
     * its function); any other class fails.
     */
    @JvmStatic
    fun checkDescriptor(descriptor: ClassDescriptor) {
        check(descriptor.containingDeclaration is CallableDescriptor) {
            "Type arguments do not match the type parameters of $descriptor"
        }
    }
}
