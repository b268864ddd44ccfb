package app.nullability

import app.bridge.TaskBridge

/** Kind 6: looks a name up in the annotation states map that the [owner] bridge (kind 24) holds. */
class StateLookup(private val owner: Any, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(name: Any?): Any? = ((owner as TaskBridge).primary as Map<*, *>)[name]
}
