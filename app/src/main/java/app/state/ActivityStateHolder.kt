package app.state

/** The state a request configuration is built for. */
class ActivityStateHolder
