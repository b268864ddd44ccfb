package builtins

/** What suspend function types are rewritten with. */
object SuspendFunctionTypes {
    /** kotlin.coroutines.Continuation, the type of a suspend function's hidden last parameter. */
    @JvmField
    val FAKE_CONTINUATION_CLASS_DESCRIPTOR = KotlinBuiltIns.INSTANCE.getBuiltInClass("kotlin.coroutines", "Continuation")
}
