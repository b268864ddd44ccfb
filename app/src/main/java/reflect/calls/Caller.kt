package reflect.calls

/** Something that calls a member reflectively, with the types of the arguments it takes. */
interface Caller {
    val parameterTypes: List<Any?>
}
