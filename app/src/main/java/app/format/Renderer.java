package app.format;

import model.Node;

/**
 * Turns a single node into text, shaped by the options passed.
 */
public interface Renderer {
    /**
     * Setups to convert a given node into a string accordingly to the {@code options}.
     */
    String render(Node node, FeatureFlags options);
}
