package app.types

/** A type of a propagated signature, such as its return type. */
interface TypeRef
