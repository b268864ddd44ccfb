package app.lambdas

/** A test on each value of a flow. */
interface FlowBlock {
    suspend fun invoke(value: Any?): Boolean
}
