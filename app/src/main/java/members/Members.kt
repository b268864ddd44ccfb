package members

import descriptors.FunctionDescriptor
import names.CodeLocation
import types.Type

/** A declaration with a simple name. */
interface NamedDescriptor {
    fun getName(): CodeLocation
}

/** A parameter as a constructor lists it. */
interface ValueParameter

/** A parameter or receiver with its type. */
interface ValueParameterDescriptor {
    fun getType(): Type
}

/** A constructor read from a Java class. */
interface FunctionImpl {
    fun getValueParameters(): List<ValueParameter>
}

/** A member function declared in a class, as opposed to a local or synthetic one. */
interface InAppWebChromeClient : FunctionDescriptor

/** A function the compiler generated, such as a SAM adapter; its Unit return is not written as V. */
interface SyntheticDescriptor
