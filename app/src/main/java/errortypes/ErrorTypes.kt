package errortypes

import descriptors.ClassDescriptor

/** Classes that could not be resolved are named "<ERROR CLASS: ...>". */
object ErrorTypes {
    @JvmStatic
    fun isError(descriptor: Any?): Boolean =
        descriptor is ClassDescriptor && descriptor.getName().identifier.startsWith("<ERROR")
}
