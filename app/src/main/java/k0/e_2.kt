package k0

/** A view model initializer for the class [a]. */
class e_2(@JvmField val a: Class<*>)
