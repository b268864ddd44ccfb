/*
 * Gives KProperty<*> the alias PropertyReference; both names denote the same type.
 */
package reflection

import kotlin.reflect.KProperty

typealias PropertyReference = KProperty<*>
