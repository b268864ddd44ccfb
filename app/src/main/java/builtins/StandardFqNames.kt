package builtins

import names.FqName

/** Names of standard library classes. */
object StandardFqNames {
    @JvmField
    val K_CLASS = FqName("kotlin.reflect.KClass")
}
