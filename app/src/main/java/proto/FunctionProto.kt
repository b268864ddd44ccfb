package proto

/** A function as the metadata stores it. */
interface FunctionProto
