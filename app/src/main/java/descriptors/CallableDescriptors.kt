package descriptors

import members.ValueParameterDescriptor
import types.Type

/** A function, constructor or accessor, with the declaration that holds it. */
interface CallableDescriptor {
    fun getContainingDeclaration(): Any?

    /** The descriptor this one was copied or substituted from; itself when it is the original. */
    fun getOriginal(): CallableDescriptor
}

/** A function: its receiver, parameters and return type. */
interface FunctionDescriptor : CallableDescriptor {
    fun getExtensionReceiverParameter(): ValueParameterDescriptor?

    fun getValueParameters(): List<Any?>

    fun getReturnType(): Type?
}

/** A class constructor; its JVM name is <init>. */
interface ConstructorDescriptor : FunctionDescriptor
