package toolbar

/** A toolbar's menu-item listener; [target] is its toolbar. */
interface ToolbarMenuListener {
    val target: Any
}
