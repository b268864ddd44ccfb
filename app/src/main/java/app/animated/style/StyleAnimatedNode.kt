/*
 * Reads the config's "style" map once, at construction, into a fixed map from each style key to an
 * integer node tag; describe() prints that map next to the node's tag.
 */
package app.animated.style

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator

/** An animated node that maps style properties to the tags of other animated nodes. */
public class StyleAnimatedNode(
    config: ReadableMap,
    private val nativeAnimatedNodesManager: NativeAnimatedNodesManager
) : AnimatedNode() {
  private val mPropMapping: Map<String, Int> = run {
    val style: ReadableMap? = config.getMap("style")
    val it: ReadableMapKeySetIterator? = style?.keySetIterator()
    buildMap<String, Int> {
      // When style is null the iterator is null too, so the loop never runs and the mapping stays
      // empty.
      while (it != null && it.hasNextKey()) {
        val key = it.nextKey()
        val styleNodeTag = style.getInt(key)
        put(key, styleNodeTag)
      }
    }
  }

  override fun describe(): String {
    return "StyleAnimatedNode[" + tag + "] mPropMapping: " + mPropMapping
  }
}
