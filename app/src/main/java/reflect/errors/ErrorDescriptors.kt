package reflect.errors

import reflect.descriptors.ClassDescriptor

/** A class that could not be resolved. */
interface ErrorClassDescriptor : ClassDescriptor

object ErrorDescriptors {
    @JvmStatic
    fun isError(descriptor: ClassDescriptor): Boolean = descriptor is ErrorClassDescriptor
}
