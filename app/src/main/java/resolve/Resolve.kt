package resolve

import descriptors.CallableDescriptor
import descriptors.ClassDescriptor
import names.CodeLocation
import overrides.CollectingStrategy

object DescriptorChecks {
    /** Local: declared inside a function body, so it has no JVM member signature. */
    @JvmStatic
    fun isLocal(descriptor: CallableDescriptor): Boolean =
        descriptor.getContainingDeclaration() is CallableDescriptor
}

/** Works out which supertype members a class inherits. */
class OverridingUtil {
    /**
     * Each member of the supertypes that the class does not declare itself is inherited and
     * reported to [strategy]; the [name] and [current] class only scope the lookup.
     */
    fun generateOverrides(
        name: CodeLocation,
        membersFromSupertypes: Collection<Any?>,
        membersFromCurrent: Collection<Any?>,
        current: ClassDescriptor,
        strategy: CollectingStrategy
    ) {
        for (member in membersFromSupertypes) {
            if (member !in membersFromCurrent) strategy.addFakeOverride(member)
        }
    }
}
