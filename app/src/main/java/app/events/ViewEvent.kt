package app.events

/** A user action on a tracked page. */
enum class ViewEvent { CART }
