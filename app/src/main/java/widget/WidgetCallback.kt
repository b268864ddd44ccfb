package widget

/** A callback of a list widget (the bounds callbacks are in [layout.ChildBoundsCallback]). */
interface WidgetCallback
