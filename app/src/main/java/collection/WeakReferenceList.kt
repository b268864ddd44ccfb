package collection

import java.lang.ref.WeakReference

/** A list that does not keep its items alive; collected items are skipped. */
class WeakReferenceList<T> : Iterable<T> {
    private val refs = ArrayList<WeakReference<T>>()

    @Synchronized
    fun add(item: T) {
        refs.add(WeakReference(item))
    }

    @Synchronized
    fun clear() = refs.clear()

    @Synchronized
    override fun iterator(): Iterator<T> = refs.mapNotNull { it.get() }.iterator()
}
