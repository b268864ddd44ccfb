/*
 * Recognizes and builds Kotlin function types by the fully qualified name of their class, and
 * splits their type arguments into receiver, parameters and return type.
 */
package functiontypes

import builtins.KotlinBuiltIns
import descriptors.ClassDescriptor
import resolve.DescriptorUtils
import types.KotlinType
import types.Variance

/**
 * Function types: kotlin.FunctionN and kotlin.coroutines.SuspendFunctionN, whose arguments are the
 * receiver (when annotated @ExtensionFunctionType), the parameters, then the return type.
 */
object FunctionTypes {
    /**
     * This is null when the type's declaration is not a class, so such types are never function
     * types.
     */
    private fun className(type: KotlinType): String? =
        (type.constructor.declarationDescriptor as? ClassDescriptor)?.let { DescriptorUtils.getFqName(it) }?.asString()

    /**
     * The annotation is matched by its JVM class name.
     */
    private fun hasReceiver(type: KotlinType): Boolean =
        type.annotations.any { it.annotationClass.java.name == "kotlin.ExtensionFunctionType" }

    @JvmStatic
    fun isSuspendFunctionType(type: KotlinType): Boolean =
        className(type)?.let { Regex("kotlin\\.coroutines\\.SuspendFunction\\d+").matches(it) } ?: false

    @JvmStatic
    fun isFunctionalType(type: KotlinType): Boolean =
        isSuspendFunctionType(type) || (className(type)?.let { Regex("kotlin\\.Function\\d+").matches(it) } ?: false)

    @JvmStatic
    fun getReceiverTypeFromFunctionType(type: KotlinType): KotlinType? =
        if (hasReceiver(type)) type.arguments.first().type else null

    @JvmStatic
    fun getContextReceiverTypesFromFunctionType(type: KotlinType): List<KotlinType> = emptyList()

    @JvmStatic
    fun getValueParameterTypesFromFunctionType(type: KotlinType): List<KotlinType.Argument> {
        // With a receiver, Function3<R, A, B, Ret> has arguments [R, A, B, Ret]; dropping the last
        // argument and then the first leaves [A, B].
        val withoutReturn = type.arguments.dropLast(1)
        return if (hasReceiver(type)) withoutReturn.drop(1) else withoutReturn
    }

    /** kotlin.FunctionN (or SuspendFunctionN) over the receiver, context receivers and parameters, returning [returnType]. */
    @JvmStatic
    fun createFunctionType(
        builtIns: KotlinBuiltIns,
        annotations: List<Annotation>,
        receiverType: KotlinType?,
        contextReceiverTypes: List<KotlinType>,
        parameterTypes: List<KotlinType>,
        returnType: KotlinType,
        suspendFunction: Boolean,
    ): KotlinType {
        // The arity counts every input, so one receiver and two parameters give Function3. The
        // arguments are ordered context receivers, then receiver, then parameters, then the return
        // type.
        val inputs = contextReceiverTypes + listOfNotNull(receiverType) + parameterTypes
        val functionClass = if (suspendFunction) {
            builtIns.getBuiltInClass("kotlin.coroutines", "SuspendFunction" + inputs.size)
        } else {
            builtIns.getBuiltInClass("kotlin", "Function" + inputs.size)
        }
        val arguments = (inputs + returnType).map { KotlinType.Argument(it, Variance.INVARIANT) }
        // The result is never marked nullable.
        return KotlinType(functionClass.typeConstructor(), arguments, false, annotations)
    }
}
