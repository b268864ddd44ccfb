package app.heartbeat

/** A heartbeat upload; [source] says where it is delivered. */
class HeartbeatTask(@JvmField val source: Source) {
    class Source(@JvmField val context: Any)
}
