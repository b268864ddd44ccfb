/*
 * Supplies a class's supertypes lazily. Kind 0 computes them through the owner with FULL lookup
 * mode and no lookup location. Any other kind reads them from the class descriptor's type
 * constructor.
 */
package descriptors

import kotlin.jvm.internal.Lambda
import scopes.LookupLocation
import scopes.LookupMode
import types.TypeConstructor
import types.TypeKey

class TypeSupplier(private val owner: ClassContext, private val kind: Int) : Lambda<Collection<*>>(0), () -> Collection<*> {
  override fun invoke(): Collection<*> {
    return when (this.kind) {


      0 -> owner.computeSupertypes(LookupMode.FULL, LookupLocation.NONE)
      else -> {
        // Throws ClassCastException if the type constructor is not also a TypeKey.
        val classDescriptor: ClassDescriptor = owner.classDescriptor
        ((classDescriptor.typeConstructor() as TypeConstructor) as TypeKey).supertypes()
      }
    }
  }
}
