/*
 * Orders comparables by their natural order; reversed hands back the descending singleton rather
 * than a new wrapper.
 */
package app.util3

object AscendingComparator : Comparator<Comparable<Any?>> {

    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return a.compareTo(b)
    }

    override fun reversed(): Comparator<Comparable<Any?>> = DescendingComparator
}
