package emitter

/** Receives one socket event with its arguments. */
interface EmitterListener {
    fun call(args: Array<Any?>)
}
