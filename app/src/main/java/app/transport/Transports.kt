package app.transport

import app.engine.Transport

/** The polling transport. */
class PollingState : Transport()

/** The transport being probed during an upgrade. */
class ProbeState : Transport()

class ProbeHolder(@JvmField val transport: Transport)
