package app.animated.style

/** A node of an animation graph, known by its [tag]; [describe] prints it for debugging. */
abstract class AnimatedNode {
    var tag = -1

    abstract fun describe(): String
}

typealias NativeAnimatedNodesManager = com.facebook.react.animated.NativeAnimatedNodesManager
