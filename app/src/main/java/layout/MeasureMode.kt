package layout

/** How a layout measures a dimension, in Yoga's order: ordinal 1 is EXACTLY and 2 is AT_MOST. */
enum class MeasureMode {
    UNDEFINED,
    EXACTLY,
    AT_MOST,
}
