package classid

/**
 * The context a resolver reads: [State.first] the resolver components, [State.second] the name
 * table, [State.third] the containing declaration, [State.fourth] the type table.
 */
class DescriptorResolver(val state: State) {
    class State(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?)
}
