package app.sdkevents

/** An event of the SDK with its parameters. */
class SdkEvent(val name: String, val parameters: Map<String, Any?>)
