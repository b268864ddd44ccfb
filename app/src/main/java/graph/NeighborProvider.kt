package graph

/** The neighbours of a node in a graph walk. */
interface NeighborProvider {
    fun getSupertypeDescriptors(current: Any?): Iterable<Any>
}
