/*
 * Orders comparables in reverse natural order by swapping the arguments; reversed hands back the
 * ascending singleton.
 */
package app.util3

object DescendingComparator : Comparator<Comparable<Any?>> {

    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any?>> = AscendingComparator
}
