/*
 * A zero-argument function that returns its stored list unchanged. Every kind value, 0, 1 or any
 * other, yields the same list.
 */
package descriptors

import kotlin.jvm.internal.Lambda

class ListSupplier<out MemberType>(private val kind: Int, private val list: ArrayList<MemberType>) : Lambda<List<MemberType>>(0), () -> List<MemberType> {
  override fun invoke(): List<MemberType> = when (this.kind) {

    0 -> list
    1 -> list
    else -> list
  }
}
