package reflect.util

import reflect.calls.Callable2

object CallableUtils {
    /** The number of arguments the callable takes. */
    @JvmStatic
    fun arity(callable: Callable2): Int = callable.parameterTypes.size
}
