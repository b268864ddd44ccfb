package reflect.inner

import reflect.descriptors.ClassDescriptor

/** A class with the type arguments that are its own, and the same for the class around it. */
data class ConfigRecord(
    val classDescriptor: ClassDescriptor,
    val arguments: List<Any?>,
    val outerType: ConfigRecord?
)
