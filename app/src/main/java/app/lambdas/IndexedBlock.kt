package app.lambdas

/** Maps a value and its index in the flow to what is emitted. */
interface IndexedBlock {
    suspend fun invoke(index: Int, value: Any?): Any?
}
