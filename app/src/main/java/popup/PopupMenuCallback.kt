package popup

/** Marks a listener of a popup menu's items. */
interface PopupMenuCallback
