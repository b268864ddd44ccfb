package scopes

import names.CodeLocation

/** The members of a class or package, filtered by kind and name. */
interface MemberScope {
    fun getContributedDescriptors(kindFilter: DescriptorKindFilter?, nameFilter: (CodeLocation) -> Boolean): Collection<Any?>
}

/** Which kinds of member a lookup wants, as a bit mask. */
class DescriptorKindFilter(val kindMask: Int) {
    companion object {
        @JvmField
        val ALL = DescriptorKindFilter(-1)
    }
}

object NameFilters {
    @JvmField
    val ALL: (CodeLocation) -> Boolean = { true }
}
