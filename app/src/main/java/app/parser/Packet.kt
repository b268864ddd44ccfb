package app.parser

/** An engine.io packet: its [type] ("ping", "upgrade", "message"…) and [data]. */
class Packet(@JvmField val data: Any?, @JvmField val type: String)
