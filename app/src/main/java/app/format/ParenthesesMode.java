package app.format;

/**
 * Different modes of application for parentheses.
 */
public enum ParenthesesMode {
    /**
     * Omit parentheses always.
     */
    NO_ARGUMENTS(3),
    /**
     * Apply parentheses only if there are arguments.
     */
    UNLESS_EMPTY(2),
    /**
     * Apply parentheses always.
     */
    ALWAYS_PARENTHESIZED(true, true);

    public final boolean parenthesized;
    public final boolean parenthesizeAlways;

    // A set lowest bit turns parentheses off
    ParenthesesMode(int flags) {
        // NO_ARGUMENTS(3) gets parenthesized false and UNLESS_EMPTY(2) gets true; neither sets
        // parenthesizeAlways.
        this((flags & 1) == 0, false);
    }

    ParenthesesMode(boolean parenthesized, boolean parenthesizeAlways) {
        this.parenthesized = parenthesized;
        this.parenthesizeAlways = parenthesizeAlways;
    }
}
