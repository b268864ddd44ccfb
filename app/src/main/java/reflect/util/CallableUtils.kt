package reflect.util

import reflect.calls.Caller

object CallableUtils {
    /** The number of arguments the callable takes. */
    @JvmStatic
    fun arity(callable: Caller): Int = callable.parameterTypes.size
}
