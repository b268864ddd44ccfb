package parameters

/** A value parameter of a rendered function. */
interface ValueParameter
